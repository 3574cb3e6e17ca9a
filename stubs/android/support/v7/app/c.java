/*
 * Stand-in for the shrunk name "android.support.v7.app.c" under which the screens call the support
 * library's AlertDialog (appcompat-v7 28.0.0), and "c.a" for its Builder. It is a real support
 * AlertDialog; each builder call hands on to the matching AlertDialog call.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {

    c(Context context) {
        super(context);
    }

    /** AlertDialog.Builder under its shrunk name: the calls fill the dialog that b() returns. */
    public static class a {

        private final c dialog;

        public a(Context context) {
            dialog = new c(context);
        }

        /** setCancelable(true): back or an outside touch cancels, which calls the cancel listener. */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** setMessage. */
        public a b(String message) {
            dialog.setMessage(message);
            return this;
        }

        /** setView: the dialog's content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** setPositiveButton(android.R.string.ok, listener). */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
            return this;
        }

        /** setNegativeButton(android.R.string.cancel, listener). */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
            return this;
        }

        /** setOnCancelListener. */
        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** create(): the dialog, ready to show. */
        public c b() {
            return dialog;
        }
    }
}
