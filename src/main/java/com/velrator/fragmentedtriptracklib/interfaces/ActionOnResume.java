/*
 * Pairs any data object with a callback; doAction hands that stored object to the callback and
 * returns the callback's boolean result.
 */
package com.velrator.fragmentedtriptracklib.interfaces;

public class ActionOnResume
{
    Object data;

    public interface ActionOnResumeCallback
    {
        boolean doAction (Object data);
    }

    ActionOnResumeCallback callBack;

    public ActionOnResume(Object data,ActionOnResumeCallback callBack)
    {
        this.data=data;
        this.callBack=callBack;
    }
public boolean doAction ()
{
   return  callBack.doAction(data);
}

}
