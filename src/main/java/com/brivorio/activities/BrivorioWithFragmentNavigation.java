/*
 * Creates fragments and shows them in R.id.fragment_container, and sets the window's
 * keep-screen-on flag to match. Only the camera fragment adds the flag; most other factories and
 * show methods clear it, and the wall picture and wall post photo paths leave it as it is.
 * showFragment decides the back stack from isDismissible: a dismissible fragment empties the stack
 * and isn't added to it, while any other fragment is pushed. showMenu resets to the OCR fragment
 * with an empty back stack.
 */
package com.brivorio.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.WindowManager;

import unnamed.AnalyserFragment;
import unnamed.CameraFragment;
import unnamed.ImageGridFragment;
import unnamed.HistoryFragment;
import unnamed.KeepScreenFragment;
import unnamed.NewsFragment;
import unnamed.OcrFragment;
import unnamed.R;
import unnamed.SearchFragment;
import unnamed.WallFragment;
import unnamed.WallPictureFragment;
import unnamed.WallPicture;
import unnamed.WallPostPhotoFragment;
import unnamed.WordlistExportFragment;
import unnamed.WordListPickerFragment;

public abstract class BrivorioWithFragmentNavigation extends BrivorioWithIntentChooser
{
    protected final CameraFragment createCameraFragment()
    {
        // With the screen allowed to sleep the flag isn't added, and any earlier setting stays.
        if (!screenMaySleep)
        {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        return new CameraFragment();
    }


    protected final WallFragment createWallFragment()
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return new WallFragment();
    }


    protected final SearchFragment createSearchFragment()
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return new SearchFragment();
    }


    protected final OcrFragment createOcrFragment()
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return new OcrFragment();
    }


    protected final WordListPickerFragment createWordListPickerFragment()
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        return new WordListPickerFragment();
    }


    /**
     * Arguments are attached only for non-empty text, so null and "" both give a fragment with no
     * arguments.
     */
    protected final KeepScreenFragment createAnalyserFragment(String text)
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AnalyserFragment fragment = new AnalyserFragment();

        if (text != null && !text.isEmpty())
        {
            Bundle b = new Bundle();
            b.putString("text", text);
            fragment.setArguments(b);
        }

        return fragment;
    }

    /**
     * For example, with two entries on the stack, a dismissible fragment pops both, replaces the
     * container and is not pushed, so Back leaves it. A non-dismissible fragment is pushed, so
     * Back returns to the fragment it replaced.
     */
    protected final void showFragment(KeepScreenFragment next)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // a dismissible fragment replaces the whole back stack
        if (next.isDismissible() && fm.getBackStackEntryCount() > 0)
        {
            // The pop runs immediately, before the new transaction is committed.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        ft.replace(R.id.fragment_container, next);
        if (!next.isDismissible())
        {
            ft.addToBackStack(null);
        }

        ft.commit();
    }

    public final void showWallPictureFragment(WallPicture i)
    {
        // Doesn't change the keep-screen-on flag, so whatever the previous screen set stays in
        // place.
        WallPictureFragment next = new WallPictureFragment();

        next.setArguments(i.toBundle());

        showFragment(next);
    }


    public final void showWordlistFragment(String listName)
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WordlistExportFragment next = new WordlistExportFragment();
        Bundle args = new Bundle();
        // The fragment reads the list name under the key "Wordlist name".
        args.putString("Wordlist name", listName);
        next.setArguments(args);

        showFragment(next);
    }


    public final void showWallPostPhotoFragment(final WallPicture item)
    {
        WallPostPhotoFragment next = new WallPostPhotoFragment();
        next.setArguments(item.toBundle());
        showFragment(next);
    }


    @Override
    public final void handleStoragePermission(boolean addToPostFragment)
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ImageGridFragment next = new ImageGridFragment();
        Bundle args = new Bundle();
        // The grid learns through "for_wall" whether the pick is for a wall post.
        args.putBoolean("for_wall", addToPostFragment);
        next.setArguments(args);

        showFragment(next);
    }


    /**
     * Unlike showFragment, the OCR fragment is never pushed, whatever isDismissible returns.
     * createOcrFragment also clears the keep-screen-on flag.
     */
    public final void showMenu()
    {
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        OcrFragment next = createOcrFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, next);
        transaction.commit();
    }


    public final void showHistoryFragment()
    {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showFragment(new HistoryFragment());
    }


    public final void showNewsFragment()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showFragment(new NewsFragment());
    }
}
