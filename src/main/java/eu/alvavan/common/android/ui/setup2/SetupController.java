/*
 * Backs the setup screens. It starts the commlink connection through a CommlinkSyncTask, saves the
 * link-found flag and the company name in the default shared preferences, and checks serial
 * numbers and company names. Messages and validation errors go through showError. release
 * disconnects and unbinds the task, while detach only clears its listener and drops the context
 * and listener.
 */
package eu.alvavan.common.android.ui.setup2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import eu.alvavan.common.android.io.commlink.CommlinkCommand;
import eu.alvavan.common.android.io.commlink.CommlinkSyncTask;
import eu.alvavan.common.android.io.commlink.ServiceListener;
import eu.alvavan.common.android.io.export.LoggerUtils;
import eu.alvavan.common.android.ui.R;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupController {

    private Context context;
    private ServiceListener listener;
    /**
     * Null until startCommlink runs, so release and detach check it first.
     */
    private CommlinkSyncTask syncTask;

    private Logger logger = LoggerFactory.getLogger(getClass());

    public SetupController(Context context, ServiceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void release() {
        if (syncTask != null) {
            // The link is disconnected before the task is unbound.
            syncTask.disconnectLink();
            syncTask.unbind();
        }
    }

    public void startCommlink() {
        // A new task is created on each call, and it starts the commlink only if it does not
        // report a connection.
        syncTask = new CommlinkSyncTask(CommlinkCommand.CONNECT_COMMLINK, context, listener);
        if (!syncTask.isConnected()) {
            syncTask.startCommlink();
        }
    }

    public void setLinkFound(boolean found){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("isLinkFound", found);
        // apply writes in the background without waiting.
        editor.apply();
    }

    public void saveCompany(String company, String linkPattern){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // company must not be null because it is trimmed; validateCompany checks for this first.
        editor.putString("company.name", company.trim());
        editor.apply();

        if(linkPattern != null) {
            LoggerUtils.saveLinkPattern(context, linkPattern);
        }
    }

    public void showConnected(){
        // shown the way the errors are: to the listener, else as a toast
        showError(context.getString(R.string.Connected));
    }

    public boolean validateSerial(String serialNo){
        if (serialNo == null) {
            logger.error("Serial Number is null ");
            showError(context.getString(R.string.Invalid_Serial_No));
            return false;
        }
        // is it a CL..., ZS... or a seven-digit number?
        serialNo = serialNo.toLowerCase(Locale.US).trim();
        if (!serialNo.matches("(cl|zs).*")
                && !serialNo.matches("^\\d{7}$")) {
            logger.error("Invalid Serial Number :" + serialNo);
            showError(context.getString(R.string.Invalid_Serial_No));
            return false;
        }
        return true;
    }

    public boolean validateCompany(String company){
        // Blank names made only of spaces are rejected as well.
        if(company == null || company.trim().length() == 0) {
            logger.error("Invalid company name :" + company);
            showError(context.getString(R.string.Invalid_Company));
            return false;
        }
        return true;
    }

    public void detach(){
        if(syncTask != null){
            // The task stays alive and bound; only its listener is cleared.
            syncTask.clearListener();
        }
        listener = null;
        context = null;
    }

    private void showError(String text){
        // Uses the listener while one is set, otherwise shows a short toast.
        if(listener != null){
            listener.onLinkChanged(text);
        } else {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }
}
