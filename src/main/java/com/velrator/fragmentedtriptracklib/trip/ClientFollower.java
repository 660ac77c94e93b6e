/*
 * Wraps a follower record with two optional timestamps: when the follower was contacted and when
 * following began. It is built either from a stored DbFollower, copying email, id, order and
 * usage, or from a common Follower, which also supplies both timestamps.
 */
package com.velrator.fragmentedtriptracklib.trip;

import com.velrator.fragmentedtriptracklib.follower.DbFollower;
import com.velrator.triptrackercommon.common.Follower;

public class ClientFollower extends DbFollower {

   /**
    * Null until set; the DbFollower constructor leaves both times null.
    */
   private Long mTimeOfContacted = null;
   private Long mTimeOfFollow = null;

   public ClientFollower(DbFollower dbf) {
      setEmail(dbf.getEmail());
      setId(dbf.getId());
      setOrder(dbf.getOrder());
      setUsage(dbf.getUsage());
   }

   public ClientFollower(Follower f) {
      super(f);
      mTimeOfContacted = f.getTimeofcontacted();
      mTimeOfFollow = f.getTimeoffollow();
   }

   public Long getTimeOfContacted() {
      return mTimeOfContacted;
   }

   public void setTimeOfContacted(Long timeOfContacted) {
      mTimeOfContacted = timeOfContacted;
   }

   public Long getTimeOfFollow() {
      return mTimeOfFollow;
   }

   public void setTimeOfFollow(Long timeOfFollow) {
      mTimeOfFollow = timeOfFollow;
   }
}
