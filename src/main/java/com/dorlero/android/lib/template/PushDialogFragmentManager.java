/*
 * Shows a push notification as a PushDialogFragment on top of a base activity, built from the
 * notification's intent extras. openPopPushDialog replaces any dialog under the tag pushDialog
 * with a new one from createPushDialogFragment, whose listeners capture those extras. Confirming
 * or tapping a link opens targetActivityClass with the URL. Dismissing or cancelling finishes the
 * base activity when forceScreenOff is set.
 */
package com.dorlero.android.lib.template;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.dorlero.android.lib.template.fragment.PushDialogFragment;

public class PushDialogFragmentManager {

    protected Activity baseActivity;
    protected Class<?> targetActivityClass;

    /**
     * Latest dialog built by createPushDialogFragment; openPopPushDialog adds what this field
     * holds, and the button listeners dismiss whatever it holds when clicked.
     */
    protected PushDialogFragment pushDialogFragment;

    public PushDialogFragmentManager(Activity baseActivity, Class<?> targetActivityClass) {
        this.baseActivity = baseActivity;
        this.targetActivityClass = targetActivityClass;
    }

    public void openPopPushDialog(Intent intent) {
        // A null intent means there is no push to show, and nothing changes.
        if (intent == null) {
            return;
        }

        FragmentManager fm = baseActivity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment pushDialogFragment = fm.findFragmentByTag("pushDialog");
        // Removing and adding in the same transaction keeps at most one dialog under the tag
        // attached.
        if (pushDialogFragment != null) {
            ft.remove(pushDialogFragment);
        }

        // Must run before add, which reads the field this call sets.
        createPushDialogFragment(intent);
        // commitAllowingStateLoss lets the commit go ahead even after the activity has saved its
        // state, at the cost of the change being lost if that state is restored.
        ft.add(this.pushDialogFragment, "pushDialog").commitAllowingStateLoss();
    }

    protected void createPushDialogFragment(Intent intent) {
        final String message = intent.getStringExtra("message");
        final String title = intent.getStringExtra("title");
        final String url = intent.getStringExtra("url");
        final String imageUrl = intent.getStringExtra("imageUrl");
        // Extras are copied into finals so the listeners see this push's values; forceScreenOff is
        // false when the extra is absent.
        final boolean forceScreenOff = intent.getBooleanExtra("forceScreenOff", false);

        pushDialogFragment = new PushDialogFragment.Builder()
                .setIntent(intent)
                .setOnPositiveButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(baseActivity, targetActivityClass);
                        intent.putExtra("url", url);
                        intent.putExtra("title", title);
                        intent.putExtra("message", message);

                        if (imageUrl != null) {
                            intent.putExtra("imageUrl", imageUrl);
                        }

                        // hasPopped marks the launch as coming from this dialog. With SINGLE_TOP
                        // and CLEAR_TOP, an existing target instance in the stack is brought to
                        // the top and gets the intent instead of a new one being created.
                        intent.putExtra("hasPopped", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        baseActivity.startActivity(intent);

                        pushDialogFragment.dismissAllowingStateLoss();
                    }
                })
                .setOnNegativeButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pushDialogFragment.dismissAllowingStateLoss();
                        if (forceScreenOff) {
                            offScreen();
                        }
                    }
                })
                .setOnContentLinkClickListener(new TextViewLinkMovementMethod() {
                    @Override
                    public void onLinkClick(String link) {
                        // Link taps show the link as a toast, then open the target with it;
                        // NEW_TASK is added here, unlike for the positive button.
                        Toast.makeText(baseActivity, link, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(baseActivity, targetActivityClass);
                        intent.putExtra("url", link);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        baseActivity.startActivity(intent);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel, e.g. a back press, follows the same forceScreenOff rule as the
                        // negative button.
                        if (forceScreenOff) {
                            offScreen();
                        }
                    }
                }).create();
    }

    protected void offScreen() {
        // Closing the screen only finishes the base activity; subclasses can override this to
        // change it.
        baseActivity.finish();
    }
}
