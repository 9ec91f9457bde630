/*
 * A pager adapter builds five pages from the adapters and views held by MainActivity. Pages 0 to 2
 * are wired to the data, state-byte and error adapters, and pages 3 and 4 get only their section
 * number. Titles come from five string resources, and any position above 4 has no title.
 */
package com.example.delcosuite2.delco_suite2;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class SectionsPagerAdapter extends FragmentStatePagerAdapter {
    private MainActivity mActivity;

    SectionsPagerAdapter(FragmentManager fm, MainActivity mActivity) {
        super(fm);
        this.mActivity = mActivity;
    }

    @Override
    public Fragment getItem(int position) {

        // A new fragment is built on each call, and the shared MainActivity views are passed to
        // the first two pages.
        DummySectionFragment fragment = new DummySectionFragment();

        switch (position) {
            case 0:
                fragment.SetDataAdapter(mActivity.mDataAdapter,
                        mActivity.mViewParameter,
                        mActivity.mTextViewParameterName,
                        mActivity.mTextViewParameterValue);
                break;
            case 1:
                fragment.SetStateBytesAdapter(mActivity.mStateBytesAdapter,
                        mActivity.mViewParameter,
                        mActivity.mTextViewParameterName,
                        mActivity.mTextViewParameterValue);
                break;
            case 2:
                fragment.SetErrorsAdapter(mActivity.mErrorsAdapter);
                break;
        }
        Bundle args = new Bundle();
        // Section numbers start at 1, so position 0 is stored as 1.
        args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mActivity.getString(R.string.title_section1);
            case 1:
                return mActivity.getString(R.string.title_section2);
            case 2:
                return mActivity.getString(R.string.title_section3);
            case 3:
                return mActivity.getString(R.string.title_section4);
            case 4:
                return mActivity.getString(R.string.title_section5);
        }
        return null;
    }

    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public Parcelable saveState() {
        // Returning null gives the pager no saved page state from this adapter, so pages are
        // rebuilt through getItem.
        return null;
    }
}
