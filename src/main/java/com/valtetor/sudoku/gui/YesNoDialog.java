/*
 * Shows a full-screen yes/no dialog whose title, text and button actions are chosen by the
 * "dialogType" int argument, which must be set before the fragment is shown. onCreateView inflates
 * the layout and sets up the window, then onViewCreated sends the view to one setup method per
 * type. Buttons either finish the activity, open a store page or record a choice in result before
 * calling dismiss(). onDismiss passes result to the listener set through setListener and then
 * drops it. Only types 4 and 5 set result, to 1 for yes and 2 for no; the other types leave it at
 * 0.
 */
package com.valtetor.sudoku.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.valtetor.library.CommonUtils;
import com.valtetor.library.views.TextView_Soodex;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.services.GameProgress;
import com.valtetor.sudoku3.R;

/**
 * Each setup method wraps its view work in one try block, so any exception is logged and the
 * dialog dismisses itself rather than staying up half built.
 */
public class YesNoDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Starts at 0 and is changed only by the yes/no buttons of types 4 and 5. Exit, new-version
     * and new-app dialogs therefore always report 0 to the listener.
     */
    private int result = 0;
    /**
     * Read from the "dialogTitle" argument for type 5 only; null hides the title view.
     */
    private String title;
    private String text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.dial_yes_no,container,false);

        // Window flags and features are set here, before the dialog's content is attached.
        // requestFeature is only accepted before that point.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setWindowAnimations(R.style.anim_dialogIn);
        // A transparent window background leaves only what the inflated layout draws itself.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The window stays non-focusable while it is being shown, and gets the same system UI
        // visibility as getActivity()'s window. Clearing the flag in onShow restores input once it is on
        // screen. Keep these three steps together.
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        // Runs once the dialog is on screen, which is when focus can be handed back safely.
        getDialog().setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                try {
                    // Clearing the flag alone does not reach the live window. updateViewLayout
                    // pushes the changed attributes to the window manager. If either step throws,
                    // the error is swallowed and the dialog stays non-focusable.
                    getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    ((WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE)).updateViewLayout(getDialog().getWindow().getDecorView(), getDialog().getWindow().getAttributes());
                } catch (Exception ex) {
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view,savedInstanceState);
        
        // dialogType picks the content: 1 exit, 2 new version, 3 new app, 4 previous game, 5
        // caller-supplied text. Any other value only calls dismiss() and wires no buttons.
        switch (getArguments().getInt("dialogType")) {
            case 1:
                setupExitDialog(view);
                break;

            case 2:
                setupNewVersionDialog(view);
                break;

            case 3:
                setupNewAppDialog(view);
                break;

            case 4:
                setupPreviousGameDialog(view);
                break;

            case 5:
                // Both values may be absent. A missing title is handled in setupCustomDialog by
                // hiding the view.
                title = getArguments().getString("dialogTitle");
                text = getArguments().getString("dialogText");
                setupCustomDialog(view);
                break;

            default:
                dismiss();
                break;
        }
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Example: tapping No in the previous-game dialog sets result to 2, then dismiss() ends up
        // here and calls onResult(2). Nulling the listener afterwards means a repeated dismiss
        // callback delivers nothing more.
        if (listener != null)
            listener.onResult(result);
        listener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Any failure while recycling is ignored, so onDestroyView() always completes.
            CommonUtils.recycleView(getView().findViewById(R.id.dial_yes_no_rootView));
        } catch (Exception ex) {

        }
        // Asks the VM for a collection after the views are released; the VM may ignore it.
        System.gc();
    }

    /**
     * Yes finishes the hosting activity without calling dismiss(), so result stays 0 when the
     * listener is reached through the activity's teardown.
     */
    private void setupExitDialog(View view) {
        try {
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.EXIT_title);
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvDescription)).setText(R.string.EXIT_description);

            getView().findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();

                    // Removing the window animation stops the dialog from playing its exit
                    // animation while the activity finishes.
                    getDialog().getWindow().setWindowAnimations(0);
                    getActivity().finish();
                }
            });

            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();

                    try {
                        dismiss();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
            // If any view lookup or cast fails, the error is logged and dismiss() is called, so no
            // dialog is left with unwired buttons.
            SoodexApp.logException(ex);

            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void setupNewVersionDialog(View view) {
        try {
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.NV_title);

            // String.replace swaps every literal "%s" in the template for the app name. Other
            // format forms such as "%1$s" are left untouched.
            String source = getString(R.string.NV_description)
                    .replace("%s", getString(R.string.app_name));
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvDescription)).setText(source);

            view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();
                    // When offline, only a toast is shown and dismiss() is not called. The cast requires
                    // getActivity() to be a MainActivity.
                    if (SoodexApp.isNetworkConnected()) {
                        // Declared outside the try so that the catch can reuse the same intent,
                        // keeping its action and the NEW_TASK flag.
                        Intent intent = null;
                        try {
                            // The market: scheme targets an installed store app. If no activity
                            // can handle it, startActivity throws and the catch below retries with
                            // the web URL.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getAppPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            // No store app: open the store's web page instead
                            try {
                                // setData replaces only the URI; the VIEW action and NEW_TASK flag
                                // set above are kept.
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getAppPackageName()));
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                                try {
                                    dismiss();
                                } catch (Exception e2) {
                                }
                            }
                        }

                        // Reached after either attempt, including after the inner dismiss() on
                        // double failure. That is why this call is wrapped on its own as well.
                        try {
                            dismiss();
                        } catch (Exception e) {
                        }
                    } else
                        ((MainActivity) getActivity()).showToast(getString(R.string.ws_no_internet));
                }
            });

            // The no button does nothing but dismiss, leaving result at 0.
            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();
                    try {
                        dismiss();
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception ex) {
            SoodexApp.logException(ex);

            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void setupNewAppDialog(View view) {
        try {
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.NPN_title);
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvTitle)).setTextColor(Color.RED);

            String source;
            // A non-null profile selects the description text meant for a signed-in user;
            // otherwise the signed-out text is used. Both get the app name substituted the same
            // way.
            if (GameProgress.getProfile() != null)
                source = getString(R.string.NPN_descriptionGoogleConnected)
                        .replace("%s", getString(R.string.app_name));
            else
                source = getString(R.string.NPN_descriptionGoogleDisconnected)
                        .replace("%s", getString(R.string.app_name));
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvDescription)).setText(source);

            view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();
                    if (SoodexApp.isNetworkConnected()) {
                        Intent intent = null;
                        try {
                            // The target package id is read from the "sp_np001" preference and
                            // falls back to this app's own package name. The web fallback below
                            // repeats the same lookup, so both URLs name the same package.
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SoodexApp.getPrefsManager().getString("sp_np001", SoodexApp.getAppPackageName())));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                        } catch (Exception ex) {
                            // No store app: open the store's web page instead
                            try {
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + SoodexApp.getPrefsManager().getString("sp_np001", SoodexApp.getAppPackageName())));
                                getActivity().startActivity(intent);
                            } catch (Exception e) {
                                SoodexApp.logException(e);
                                try {
                                    dismiss();
                                } catch (Exception e2) {
                                }
                            }
                        }

                        try {
                            dismiss();
                        } catch (Exception ex) {
                        }
                    } else
                        ((MainActivity) getActivity()).showToast(getString(R.string.ws_no_internet));
                }
            });

            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();

                    try {
                        dismiss();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
            SoodexApp.logException(ex);

            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void setupPreviousGameDialog(View view) {
        try {
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvTitle)).setText(R.string.GM_previousGameTitle);
            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvDescription)).setText(R.string.GM_previousGameDescription);

            // Unlike the other yes buttons, this one plays no click sound before recording its
            // choice.
            view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        // result must be written before dismiss(), because onDismiss reads it to
                        // notify the listener.
                        result = 1;
                        dismiss();
                    } catch (Exception ex) {
                    }
                }
            });

            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();

                    try {
                        result = 2;
                        dismiss();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
            SoodexApp.logException(ex);

            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void setupCustomDialog(View view) {
        try {
            // GONE rather than an empty text collapses the title's space in the layout.
            if (title != null)
                ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvTitle)).setText(title);
            else
                view.findViewById(R.id.dial_yes_no_tvTitle).setVisibility(View.GONE);

            ((TextView_Soodex) view.findViewById(R.id.dial_yes_no_tvDescription)).setText(text);

            view.findViewById(R.id.dial_yes_no_tvBtnYes).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();

                    try {
                        // Yes and No share the 1/2 codes with the previous-game dialog, so one
                        // listener can read either type the same way.
                        result = 1;
                        dismiss();
                    } catch (Exception ex) {
                    }
                }
            });

            getView().findViewById(R.id.dial_yes_no_tvBtnNo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SoodexApp.getSoundPlayer().playButtonClick();

                    try {
                        result = 2;
                        dismiss();
                    } catch (Exception ex) {
                    }
                }
            });
        } catch (Exception ex) {
            SoodexApp.logException(ex);

            try {
                dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Package-private and kept only in memory, not in the arguments or saved state. A fragment
     * instance recreated by the system therefore starts with no listener and reports nothing.
     */
    ResultListener listener;

    /**
     * Must be called before the dialog is dismissed for the result to be delivered. Setting it
     * again replaces the earlier listener.
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Called at most once per listener, from onDismiss, with 0 (no choice recorded), 1 (yes) or 2
     * (no).
     */
    public interface ResultListener {
        void onResult(int result);
    }

}
