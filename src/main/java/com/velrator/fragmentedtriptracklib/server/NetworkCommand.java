/*
 * Describes one network operation for NetworkSequencer: its command, a base URL plus query
 * arguments, optional hooks for the response, before and after execution, and a required-condition
 * check. It also carries bookkeeping for the sequencer: a try counter, removal and in-pipes flags,
 * a transaction id, a POST body and two untyped extra objects. getUrl appends the arguments as a
 * query string that is built on the first call and cached from then on.
 */
package com.velrator.fragmentedtriptracklib.server;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NetworkCommand {


    /**
     * Success receives the body text; error receives a code and a message.
     */
    public interface OnResponse {

        void success(String resp);
        void error(int errorCode, String errorMessage);
    }

    public interface OnPreExecute {
        void onPreExecute(NetworkCommand networkCommand);
    }
    public interface OnPostExecute {
        void onPostExecute(NetworkCommand networkCommand);
    }
    /**
     * Hook that isConditionOk asks whether this command should go ahead.
     */
    public interface OnRequired{
        boolean onRequired(NetworkCommand networkCommand);
    }
    private OnResponse mOnResponse=null;
    private OnPreExecute mOnPreExecute=null;
    private OnPostExecute mOnPostExecute=null;
    private OnRequired mOnRequired=null;
    private String mUrl=null;
    /**
     * Starts as an empty map, so putArg works without setArgs. After setArgs(null), getArg and
     * getUrl handle the null but putArg throws NullPointerException.
     */
    private Map<String, String> mArgs=new HashMap<>();
    private NetworkSequencer.Command mCommand;
    private Integer mTransactionId;
    /**
     * Filled by the first buildArgUrl call and never cleared, so arguments added or replaced after
     * the first getUrl do not appear in later URLs.
     */
    private String mCachedString=null;
    /**
     * Try counter, starting at 0 and raised by incrementTry.
     */
    private int mTry;
    private boolean mRemove;
    private boolean mInPipes;
    private Object mObject;
    private String mPostBody;
    private Object mObject2;

    public NetworkCommand(NetworkSequencer.Command command){
        setCommand(command);
    }

    /**
     * Prefixes the query string with the base URL, or with nothing when it is null: base
     * "api/trips" with args {id=5} gives "api/trips?id=5", and a null base gives "?id=5".
     */
    public String getUrl() {
        return (mUrl !=null? mUrl :"")+ buildArgUrl();
    }

    public void setUrl(String url) {this.mUrl = url;}

    public void setArgs(Map<String, String> args) {
        this.mArgs = args;
    }

    /**
     * Writes each pair as key=value& and then trims the final ampersand, so {a=1, b=2} yields
     * "?a=1&b=2". The pair order follows HashMap iteration, not insertion order, and values are
     * appended exactly as stored. An empty map yields "" and caches that.
     */
    private String buildArgUrl(){
        if (mArgs==null) return "";
        String r;
        if (mCachedString!=null) r=mCachedString;
        else {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = mArgs.keySet();
            for (String k : keys) {
                sb.append(k);
                sb.append("=");
                sb.append(mArgs.get(k));
                sb.append("&");
            }
            int n = sb.length();
            r = "";
            // The length is 0 only for an empty map, which skips both the "?" and the trim.
            if (n > 0) {
                r = "?" + sb.substring(0, n - 1);
            }
            mCachedString = r;
        }
        return r;
    }

    public OnResponse getOnResponse() {
        return mOnResponse;
    }

    public void setOnResponse(OnResponse mOnResponse) {
        this.mOnResponse = mOnResponse;
    }

    /**
     * Null-safe: returns null both for a missing key and when the map itself is null.
     */
    public String getArg(String arg){
        return mArgs ==null?null: mArgs.get(arg);
    }
    public void putArg(String k, String v){ mArgs.put(k,v);}
    /**
     * Numeric overloads store toString(), so 2.5 becomes "2.5" and a large Double may appear in
     * exponent form such as "1.0E7". A null value throws NullPointerException.
     */
    public void putArg(String k, Double v){ mArgs.put(k,v.toString());}
    public void putArg(String k, Integer v){ mArgs.put(k,v.toString());}
    public void putArg(String k, Float v){ mArgs.put(k,v.toString());}
    public void putArg(String k, Long v){ mArgs.put(k,v.toString());}

    /**
     * Writes the same field as setUrl.
     */
    public void setBaseUrl(String baseUrl) {mUrl=baseUrl;}

    public OnPreExecute getOnPreExecute() {
        return mOnPreExecute;
    }

    public void setOnPreExecute(OnPreExecute onPreExecute) {
        this.mOnPreExecute = onPreExecute;
    }

    public void setCommand(NetworkSequencer.Command command) {
        mCommand=command;
    }

    public NetworkSequencer.Command getCommand() {
        return mCommand;
    }

    public void setTransactionId(Integer transactionId) {
        mTransactionId=transactionId;
    }

    public Integer getTransactionId() {
        return mTransactionId;
    }

    public void setOnRequired(OnRequired onRequired) {
        mOnRequired=onRequired;
    }

    public OnRequired getOnRequired() {
        return mOnRequired;
    }





    /**
     * A command with no OnRequired hook always counts as ready; otherwise the hook decides.
     */
    public boolean isConditionOk() {
        return mOnRequired==null?true:mOnRequired.onRequired(this);
    }

    public void setOnPostExecute(OnPostExecute onPostExecute) {
        mOnPostExecute=onPostExecute;
    }

    public OnPostExecute getOnPostExecute() {
        return mOnPostExecute;
    }

    /**
     * Read-modify-write through the accessors, with no synchronization.
     */
    public void incrementTry() {
        setTry(getTry()+1);
    }
    public int getTry(){
        return mTry;
    }
    public void setTry(int i){
        mTry=i;
    }

    /**
     * Plain flags for the sequencer; this class stores them but does not act on them.
     */
    public void setRemoveFromStack(boolean b) {
        mRemove=b;
    }

    public boolean isRemoveFromStack() {
        return mRemove;
    }

    public void setInPipes(boolean b) {
        mInPipes=b;
    }

    public boolean isInPipes(){
        return mInPipes;
    }

    /**
     * Untyped slots, so whoever reads them must cast to the type that was stored.
     */
    public void setExtraObject(Object object) {
        mObject=object;
    }

    public Object getExtraObject() {
        return mObject;
    }

    public void setPostBody(String body) {
        mPostBody=body;
    }

    public String getPostBody() {
        return mPostBody;
    }

    public Object getExtraObject2() {
        return mObject2;
    }

    public void setExtraObject2(Object extraObject2) {
        this.mObject2 = extraObject2;
    }
}
