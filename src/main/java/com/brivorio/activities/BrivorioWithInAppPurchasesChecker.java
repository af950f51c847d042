/*
 * Decides premium access from the license or from the trial start time kept in billing_prefs, and
 * swaps the camera and gallery icons between their locked and unlocked drawables. A trial_time of
 * -1 means the trial was never started. onPurchasesUpdated sets both icons from isFeatureUnlocked,
 * and onPremiumUnlocked offers a contact-or-OK dialog.
 */
package com.brivorio.activities;

import android.content.Context;
import android.content.SharedPreferences;

import com.brivorio.misc.TintImageButton;

import unnamed.EmailSender;
import unnamed.EntitlementCheck;
import unnamed.Products;
import unnamed.R;

public abstract class BrivorioWithInAppPurchasesChecker extends BrivorioWithBilling
{

    private void setCameraIcon(int id)
    {
        setButtonImage(R.id.to_camera, id);
        setButtonImage(R.id.drawer_camera_icon, id);
    }


    private void setGalleryIcon(int id)
    {
        setButtonImage(R.id.to_gallery, id);
        setButtonImage(R.id.drawer_gallery_icon, id);
    }


    /**
     * A view missing from the current layout gives null and is skipped, so each icon id may be
     * absent.
     */
    private void setButtonImage(int id, int icon)
    {
        TintImageButton toCamera = (TintImageButton) findViewById(id);

        if (toCamera != null)
        {
            toCamera.setImageResource(icon);
        }
    }


    public abstract EntitlementCheck getLicense();


    public final boolean isTrialUnused()
    {
        // -1 is the default that getTrialTime returns when no trial time was ever stored.
        return getTrialTime() == -1;
    }


    public final boolean isPremium()
    {
        EntitlementCheck license = getLicense();
        long trialTime = this.getTrialTime();

        if (license.isPremium())
        {
            return true;
        }
        else
        {
            long timeElapsed = System.currentTimeMillis() - trialTime;

            // The -1 check comes first, so an unstarted trial never counts. For example, with
            // trialTime 1000 and now 5000, the elapsed 4000 is compared with getTrialDuration, and
            // premium is granted only while it is smaller.
            if (-1 != trialTime && timeElapsed < Products.getTrialDuration())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
    }


    private long getTrialTime()
    {
        SharedPreferences prefs = getSharedPreferences("billing_prefs", Context.MODE_PRIVATE);
        long defValue = -1;
        return prefs.getLong("trial_time", defValue);
    }


    private boolean isFeatureUnlocked()
    {
        // An unused trial also counts as unlocked, so the locked icons appear only after a trial
        // has expired without a license.
        return isPremium() || isTrialUnused();
    }


    @Override
    protected final void onPremiumUnlocked()
    {
        showChoice(R.string.in_app_changed_title, R.string.in_app_changed,
                   createButton(R.string.contact_us, new Runnable() {
                       @Override
                       public void run()
                       {
                           EmailSender.sendContactEmail(BrivorioWithInAppPurchasesChecker.this);
                       }
                   }),
                   createButton(R.string.ok, new Runnable() {
                       @Override
                       public void run()
                       { }
                   }));

    }


    @Override
    protected final void onPurchasesUpdated()
    {
        setCameraIcon(isFeatureUnlocked() ? R.drawable.ic_camera : R.drawable.ic_camera_locked);
        setGalleryIcon(isFeatureUnlocked() ? R.drawable.ic_gallery : R.drawable.ic_gallery_locked);
    }
}
