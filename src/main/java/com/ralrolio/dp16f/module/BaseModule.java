/*
 * Base for modules that carry a string id and a Context. Two modules are equal when their ids are
 * equal, and subclasses announce changes through a DATA_CHANGE broadcast.
 */
package com.ralrolio.dp16f.module;

import android.content.Context;
import android.content.Intent;

import com.ralrolio.dp16f.receiver.DataChangeReceiver;

@SuppressWarnings({"WeakerAccess", "unused"})
public class BaseModule
{
    private String mId;
    Context mContext;

    public BaseModule(final Context context, final String id)
    {
        mId = id;
        mContext = context;
    }

    public String getId()
    {
        return mId;
    }

    public void setId(String id)
    {
        this.mId = id;
    }

    // Sends a bare DATA_CHANGE broadcast with no extras, so receivers must read the state again
    // from the module.
    void dataChange()
    {
        Intent intent = new Intent();
        intent.setAction(DataChangeReceiver.DATA_CHANGE);
        mContext.sendBroadcast(intent);
    }

    public boolean equals(Object o)
    {
        boolean isEqual = false;
        if (o instanceof BaseModule)
        {
            BaseModule d = (BaseModule) o;
            isEqual = getId().equals(d.getId());
        }

        return isEqual;
    }
}
