/*
 * Keeps one fragment per pager page and adds and removes them through a single
 * FragmentTransaction. The transaction is opened lazily by instantiateItem or destroyItem and
 * committed in finishUpdate. Two lists indexed by page position hold the live fragments and the
 * saved state of destroyed pages; both are padded with nulls to reach a position. saveState packs
 * both into a Bundle and restoreState rebuilds them, except that one restore after clearCache is
 * skipped.
 */
package ru.selrenia.s201.pilot;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Implementation of {@link PagerAdapter} that represents each page as a {@link Fragment}.
 * <p>
 * <p>When pages are not visible to the user, their entire fragment may be destroyed,
 * only keeping the saved state of that fragment.
 * <p>
 * <p>The host ViewPager must have a valid ID set.</p>
 * <p>
 * <p>Subclasses only need to implement {@link #getItem(int)}
 * and {@link #getCount()} to have a working adapter.
 * <p>
 * <p>{@link #clearCache()} drops the cached fragments and makes the next
 * {@link #restoreState(Parcelable, ClassLoader)} call ignore the saved state.</p>
 */
public abstract class FragmentStatePagerAdapterWithClearCache extends PagerAdapter
{
    private static final String TAG = "FragmentStatePagerAdapt";
    private static final boolean DEBUG = false;

    /**
     * Package-private so subclasses in the same package can reach the manager, e.g. to look
     * fragments up by their position tag.
     */
    final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction = null;

    /**
     * Slot i holds the state saved when page i was destroyed; null means the page was never
     * destroyed or was not added at the time.
     */
    private ArrayList<Fragment.SavedState> mSavedState = new ArrayList<>();
    private ArrayList<Fragment> mFragments = new ArrayList<>();
    private Fragment mCurrentPrimaryItem = null;
    /**
     * Set by clearCache and cleared at the end of the next restoreState, whether or not that call
     * had state to restore.
     */
    private boolean clearCache = false;

    public abstract Fragment getItem(int position);

    FragmentStatePagerAdapterWithClearCache(FragmentManager fragmentManager)
    {
        mFragmentManager = fragmentManager;
    }

    @Override
    public void startUpdate(ViewGroup container)
    {
        // Page fragments are added into the container by its id, so a pager without an id could
        // not host them.
        if (container.getId() == View.NO_ID)
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
    }

    @NonNull
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {

        // If we already have this item instantiated, there is nothing
        // to do.  This can happen when we are restoring the entry
        // state of a pager in the history.
        if(mFragments.size() > position)
        {
            Fragment f = mFragments.get(position);
            if (f != null)
                return f;
        }

        if (mCurTransaction == null)
            mCurTransaction = mFragmentManager.beginTransaction();

        Fragment fragment = getItem(position);

        // Saved state must be set before the fragment is added so it starts from where the
        // destroyed page left off.
        if (mSavedState.size() > position)
        {
            Fragment.SavedState fss = mSavedState.get(position);
            if (fss != null)
                fragment.setInitialSavedState(fss);
        }
        // Pads with nulls up to position: with size 1 and position 3, nulls fill slots 1 to 3
        // before slot 3 is set.
        while (mFragments.size() <= position)
            mFragments.add(null);
        // New pages start without menu or visible hint; setPrimaryItem turns them on for the shown
        // page only.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.set(position, fragment);
        // The tag is the position as text, e.g. "2".
        mCurTransaction.add(container.getId(), fragment, String.valueOf(position));

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, @NonNull Object object)
    {
        Fragment fragment = (Fragment) object;

        if (mCurTransaction == null)
            mCurTransaction = mFragmentManager.beginTransaction();
        while (mSavedState.size() <= position)
            mSavedState.add(null);
        // State is saved only for a fragment still added to the manager; otherwise the slot is set
        // to null and the page will be recreated fresh.
        mSavedState.set(position, fragment.isAdded() ? mFragmentManager.saveFragmentInstanceState(fragment) : null);
        // Clearing the live slot makes the next instantiateItem for this position build a new
        // fragment instead of returning the removed one.
        if(mFragments.size() > position)
            mFragments.set(position, null);

        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, @NonNull Object object)
    {
        Fragment fragment = (Fragment) object;
        // Menu and visibility hints change only when a different fragment becomes primary, so
        // repeated calls for the same page do nothing.
        if (fragment != mCurrentPrimaryItem)
        {
            if (mCurrentPrimaryItem != null)
            {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
        if (mCurTransaction != null) {
            // commitNow runs the adds and removes synchronously, so fragment views exist before
            // the pager matches them in isViewFromObject; state loss is allowed if the host state
            // was already saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
    {
        // A page view belongs to a fragment when it is that fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState()
    {
        // Stays null when there are neither saved states nor added fragments, so nothing is saved.
        Bundle state = null;
        if (mSavedState.size() > 0)
        {
            state = new Bundle();
            Fragment.SavedState[] fss = new Fragment.SavedState[mSavedState.size()];
            mSavedState.toArray(fss);
            state.putParcelableArray("states", fss);
        }
        for (int i = 0; i < mFragments.size(); i++)
        {
            Fragment f = mFragments.get(i);
            if (f != null && f.isAdded())
            {
                if (state == null)
                    state = new Bundle();
                // Keys are "f" plus the position, e.g. "f2", and restoreState parses that number
                // back.
                String key = "f" + i;
                mFragmentManager.putFragment(state, key, f);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        // When clearCache was set, the bundle is ignored and the lists keep their current
        // contents.
        if (state != null && !clearCache)
        {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Parcelable[] fss = bundle.getParcelableArray("states");
            mSavedState.clear();
            mFragments.clear();
            if (fss != null)
            {
                for (Parcelable fs : fss)
                    mSavedState.add((Fragment.SavedState) fs);
            }
            Iterable<String> keys = bundle.keySet();
            for (String key : keys)
            {
                // Only fragment entries start with "f"; the "states" array does not, so "f2"
                // restores into slot 2.
                if (key.startsWith("f"))
                {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null)
                    {
                        while(mFragments.size() <= index)
                            mFragments.add(null);
                        f.setMenuVisibility(false);
                        mFragments.set(index, f);
                    }
                    else
                        Log.w(TAG, "Bad fragment at key " + key);
                }
            }
        }
        clearCache = false;
    }

    /**
     * Only the live-fragment list is dropped; saved states of destroyed pages stay and are still
     * applied in instantiateItem.
     */
    void clearCache()
    {
        mFragments.clear();
        clearCache = true;
    }
}
