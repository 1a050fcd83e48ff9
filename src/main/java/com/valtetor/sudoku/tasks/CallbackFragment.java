/*
 * A base fragment declaring ResultCallback, which hosts implement to receive progress, results and
 * cancellation from task fragments.
 */
package com.valtetor.sudoku.tasks;

import androidx.fragment.app.Fragment;

public class CallbackFragment extends Fragment {

    public interface ResultCallback
    {
        void onProgress();
        void onResult(int result, int errorCode, String data);
        void onCancelled();
    }

}
