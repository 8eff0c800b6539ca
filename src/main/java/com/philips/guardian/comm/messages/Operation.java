package com.philips.guardian.comm.messages;

import android.util.Log;

/**
 * Defines the Operation classification for communication messages.
 */
public enum Operation
{
    /**
     * Factories send these names through toString(), and fromString() matches them exactly, so
     * renaming a constant changes the text on the wire.
     */
    Request,
    Update,
    New,
    Add,
    Edit,
    Remove,
    AccessGranted,
    AccessDenied,
    AccessBlocked,
    Response,
    Assign,
    UpdateAll,
    Unassign,
    Unknown,
    AlreadySubscribed,
    Failure,
    Success,
    Timeout,
    RequestKey,
    PassKey,
    HighestAlert,
    ValueUpdate,
    RequestMore,
    Acknowledge;

    /**
     * Try to convert a string to an Operation enum
     * @param candidate Operator as a string
     * @return The according Operation enum will be returned if conversion succeeded, otherwise Operation.Unknown
     */
    public static Operation fromString(String candidate)
    {
        // valueOf is case-sensitive. A null candidate throws NullPointerException, which the broad
        // catch also turns into Unknown.
        try
        {
            return Operation.valueOf(candidate);
        }
        catch (Exception ex)
        {
            Log.e("Operation", "error converting operation [" + candidate + "]");
        }

        return Operation.Unknown;
    }
}
