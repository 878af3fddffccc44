/*
 * Turns a failed Retrofit call into an alert dialog for the user. Network, HTTP and conversion
 * failures each get their own dialog, and the OK button opens the system Settings screen. Any
 * other error kind, and any call with no usable context, shows nothing.
 */
package dk.prirevel.danalock.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import dk.prirevel.danalock.R;

import retrofit.RetrofitError;

public class RetrofitErrorHandling {


    public void doErrorHandling(RetrofitError error, final Context context) {
        // Runs only with a non-null context that is not a destroyed Activity, because showing a
        // dialog on a destroyed Activity would fail.
        if (
                context != null &&
                        (!(context instanceof Activity) || context == null || !((Activity) context).isDestroyed())) {

            // check network
            if (error.getKind() == RetrofitError.Kind.NETWORK) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.network_error_text));
                builder.setTitle(context.getString(R.string.network_error_headline));

                builder.setPositiveButton(context.getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(Settings.ACTION_SETTINGS);
                        // The listener keeps the final context and uses it to open the system
                        // Settings screen.
                        context.startActivity(i);
                    }
                });
                builder.show();
            } else if (error.getKind() == RetrofitError.Kind.HTTP){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(error.getLocalizedMessage());
                // The " 2" suffix marks an HTTP failure and " 3" marks a conversion failure, so
                // the dialogs can be told apart even though they share a headline.
                builder.setTitle(context.getString(R.string.network_error_headline) + " 2");
                builder.setPositiveButton(context.getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(i);
                    }
                });
                builder.show();
            } else if (error.getKind() == RetrofitError.Kind.CONVERSION) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(error.getLocalizedMessage());
                builder.setTitle(context.getString(R.string.network_error_headline) + " 3");
                builder.setPositiveButton(context.getString(R.string.dialog_okay), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(Settings.ACTION_SETTINGS);
                        context.startActivity(i);
                    }
                });
                builder.show();
            }
        }

    }



}
