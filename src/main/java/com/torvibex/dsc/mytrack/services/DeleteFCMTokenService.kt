/*
 * Deletes the Firebase instance ID on the IntentService worker thread and logs an IOException if
 * one occurs. It then calls getToken(), which requests a new instance ID and token after the
 * deletion. The returned token is not kept here.
 */
package com.torvibex.dsc.mytrack.services

import android.app.IntentService
import android.content.Intent
import com.torvibex.dsc.mytrack.font.getLogError
import com.torvibex.dsc.mytrack.font.writeLog
import com.google.firebase.iid.FirebaseInstanceId
import java.io.IOException

class DeleteFCMTokenService : IntentService("deleteFCM")
{


    override fun onHandleIntent(intent: Intent?)
    {

        try
        {
            FirebaseInstanceId.getInstance().deleteInstanceId()
        }
        catch (e:IOException)
        {
            writeLog("DeleteFCMTokenService", "error", getLogError())
            e.printStackTrace()
        }

        FirebaseInstanceId.getInstance().getToken()
    }



}
