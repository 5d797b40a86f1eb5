package com.garvelin.net;

import android.content.Context;

import com.garvelin.R;
import com.garvelin.utils.DeviceStore;
import com.garvelin.utils.Logger;
import com.garvelin.utils.Toaster;

import java.net.HttpURLConnection;
import java.util.Map;

public abstract class GenericParseCompletedListener implements ParseCompletedListener
{
    private static final int INTERNAL_ERROR = -1;
    private int responseCode = INTERNAL_ERROR;

    @Override
    public final void onParseComplete(Context context, Map<String, Object> headers, int responseCode)
    {
        boolean success = false;
        boolean calledOnError = false;

        try
        {
            this.responseCode = responseCode;
            if (isHTTPResponseSuccessful(this.responseCode))
            {
                if (headers == null)
                {
                    Logger.e(this, "Received null response");
                }
                else
                {
                    // The server has indicated successful HTTP response, so
                    // onSuccess() will be called.
                    // If there is an error, we will also log an error at ERROR
                    // level and not DEBUG
                    try
                    {
                        onSuccess(context, headers);
                        success = true;
                    }
                    catch (Exception e)
                    {
                        Logger.e(this, "Failed to handle successful HTTP response: " + e);
                        Logger.logException(e);
                    }
                }
            }
            else
            {
                // HTTP non-successful response, so the onError() handler will
                // be called
                calledOnError = true;
                try
                {
                    onError(context, this.responseCode);
                }
                catch (Exception e)
                {
                    Logger.e(this, "onError() threw exception: " + e);
                    Logger.logException(e);
                }
            }
        }
        finally
        {
            if (!success && !calledOnError)
            {
                // HTTP successful response but the call to onSuccess() failed
                // so we are calling onError() anyway
                try
                {
                    onError(context, INTERNAL_ERROR);
                }
                catch (Exception e)
                {
                    Logger.e(this, "Error thrown by onError(): " + e);
                    Logger.logException(e);
                }
            }
            try
            {
                onFinally(context);
            }
            catch (Exception e)
            {
                Logger.e(this, "Error thrown by onFinally(): " + e);
                Logger.logException(e);
            }
        }
    }

    /**
     * By default this method only returns true for HTTP 200 OK responses. It can
     * be overridden if subclasses know of other HTTP success codes (e.g., HTTP
     * 202) which the server might return if a request is successful but still
     * requires further processing before it can be marked as Success.
     */
    @Override
    public boolean isHTTPResponseSuccessful(int httpResponse)
    {
        return (httpResponse == HttpURLConnection.HTTP_OK);
    }
    
    public int getResponseCode()
    {
        return responseCode;
    }

    /**
     * Subclasses must override this method to handle successful HTTP server
     * responses.
     */
    public abstract void onSuccess(Context context, Map<String, Object> headers);

    /**
     * Subclasses can override this method to handle any errors.
     */
    public void onError(Context context, int responseCode)
    {
        if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE)
        {
            Logger.e(this, "Request failed: Session expired. ");
        }
        else if (responseCode == ErrorCodes.SERVER_524_BLOCK_USER_LEVEL_ONE)
        {
            Toaster.toastLong(R.string.report_user_second_warning);
        }
        else if (responseCode == ErrorCodes.SERVER_525_BLOCK_USER_LEVEL_TWO)
        {
            Toaster.toastLong(R.string.report_user_major_offense);
        }
        else if(responseCode == ServerError.NOT_SUBMITTED)
        {
            Logger.e(this, "request not submited");
        }
        else if(responseCode == ErrorCodes.SERVER_536_NO_MORE_ITEM)
        {
            Logger.e(this, "no more items available now");
        }
        else
        {
            String message;

            if (responseCode > 0)
            {
                // Legitimate server response code
                message = getClass().getSimpleName() + " request failed with server response " + responseCode;
            }
            else
            {
                if (responseCode == ServerError.CONNECT_EXCEPTION
                    || responseCode == ServerError.UNKNOWN_HOST_EXCEPTION
                    || responseCode == ServerError.NO_SESSION_EXCEPTION)
                {
                    // Cannot connect to server
                    message = getClass().getSimpleName() + " cannot connect to server: Network failure";
                }
                else
                {
                    message = getClass().getSimpleName() + " did not understand response from server: " + responseCode;
                }
            }
            Logger.e(this, message);
            if (DeviceStore.showDetailedToasts())
            {
            }
        }
    }

    /**
     * Subclasses can override to provide any cleanup
     */
    public void onFinally(Context context)
    {
    }
}
