/*
 * Backs a fragment pager with one page per pharmacy, each page a FacilityInfoFragment showing the
 * name, both subtitles joined by a dash, and the info text. Each page gets an action callback that
 * posts a pharmacy-detail event carrying that pharmacy to the default EventBus.
 */
package app.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

import models.Pharmacy;
import callbacks.ActionCallback;
import org.greenrobot.eventbus.EventBus;
import app.hospital.FacilityInfoFragment;
import tr.gov.dalrolix.manisasehirhastanesi.models.events.MainPageEvent;

public class DetailPagerAdapter extends FragmentStatePagerAdapter {
    private List<Pharmacy> pages;

    public DetailPagerAdapter(FragmentManager fm, List<Pharmacy> pages) {
        super(fm);
        this.pages = pages;
    }

    @Override
    public Fragment getItem(final int i) {
        if(pages != null) {
            // The callback captures the page index and reads the list only when the action fires,
            // so it reports whatever pharmacy sits at that index at that time.
            ActionCallback actionCallback = new ActionCallback() {
                @Override
                public void onAction() {
                    EventBus.getDefault().post(new MainPageEvent(MainPageEvent.MainPages.PHARMACYDETAIL, pages.get(i)));
                }
            };

            Pharmacy tempPharmacy = pages.get(i);

            return FacilityInfoFragment.newInstance(tempPharmacy.getName(), tempPharmacy.getSubtitlePrimary() + " - " + tempPharmacy.getSubtitleSecondary(), tempPharmacy.getInfo(),
                    actionCallback, true);
        }
        return null;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return pages.get(i).getName();
    }
}
