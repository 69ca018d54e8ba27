/*
 * Shows and removes dialog fragments on an Activity's FragmentManager. setDialogFragmentBase
 * derives "<base>.title" and "<base>.body" message keys. setDialogFragmentKeys resolves them
 * through MessageManager into a Bundle under TITLE and MESSAGE, which the dialog fragments read
 * back. It then adds the fragment under a tag unless one with that tag is already present.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import java.util.ArrayList;

public class DialogManager {

    public static final String SHOW_ONCE_SUFFIX = "Once";
    private static volatile ArrayList<String> showedOnceFragmentList = new ArrayList<>();

    public static void hideFragment(final Activity activity, final Fragment dialog) {
        // The removal runs as a task on the Dialog pool of ThreadPoolManager rather than inline.
        // commitAllowingStateLoss avoids the IllegalStateException a plain commit throws once the
        // activity state has been saved.
        ThreadPoolManager.getInstance().add(ThreadPoolManager.PoolKey.Dialog, new Runnable() {
            @Override
            public void run() {
                FragmentManager manager = activity.getFragmentManager();
                manager.beginTransaction().remove(dialog).commitAllowingStateLoss();
            }
        }, null);
    }

    public static void setDialogFragmentBase(Activity activity, Fragment fragment, String base, String tag, OnShowFragmentListener eventListener){
        setDialogFragmentKeys(activity, fragment, base + ".title", base + ".body", tag, eventListener);
    }

    public static void setDialogFragmentKeys(Activity activity, final Fragment fragment, String titleKey, String bodyKey, String tag, OnShowFragmentListener listener){
        String title = new MessageManager(activity).get(titleKey);
        String message = new MessageManager(activity).get(bodyKey);
        // Tags ending in "Once" are shown at most once per process. The tag is recorded in the
        // static list before the FragmentManager check, so it counts as used even when a fragment
        // with that tag is already showing.
        if(tag.endsWith(SHOW_ONCE_SUFFIX)) {
            if(showedOnceFragmentList.contains(tag)) return;
            showedOnceFragmentList.add(tag);
        }
        FragmentManager manager = activity.getFragmentManager();
        Fragment dialog = manager.findFragmentByTag(tag);
        if(dialog != null) return;
        final Bundle bundle = new Bundle();
        bundle.putString(DialogManager.TITLE, title);
        bundle.putString(DialogManager.MESSAGE, message);
        fragment.setArguments(bundle);
        // The listener runs after the arguments are attached and before the commit, so it can add
        // keys such as OKDialogFragment.OK_TEXT to the same bundle.
        if(listener != null)listener.onShowFragment(fragment, bundle);
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(fragment, tag).show(fragment).commitAllowingStateLoss();
    }

    public interface OnShowFragmentListener{
        void onShowFragment(Fragment fragment, Bundle bundle);
    }

    static final String TITLE = "title";
    static final String MESSAGE = "message";
}
