/*
 * Supplies the four tabs of a ViewPager. getItem builds the fragment for each position and records
 * it both in mFrag by position and in the mFragments list, while getPageTitle and getCount come
 * from the TAB_TITLES resource ids. getItemPosition answers from mFragments, so refresh keeps
 * those fragments in place. Page 3 shows FragCsvView2 when mFilePath is set before that page is
 * built, and FragDataCheck otherwise.
 */
package jp.co.dalrotix.smartgauge;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class PlayPagerAdapter extends FragmentPagerAdapter {

    /**
     * Tab title resource ids in page order; its length fixes getCount at 4 and sets the size of
     * mFrag.
     */
    private static final int[] TAB_TITLES = new int[]{ R.string.TabCondition, R.string.TabMeasure, R.string.TabBG, R.string.TabCheck } ;
    
    private final Context mContext;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1 = "";
    private String mParam2 = "";

    private ClassCom mcCom1 = null;
    public String mFilePath = null;

    /**
     * Every fragment getItem has returned, in creation order; getItemPosition searches it.
     */
    public List<Fragment> mFragments ;
    
    /**
     * Latest fragment per position; a later getItem for the same position replaces the entry here,
     * while mFragments also keeps the earlier one.
     */
    public Fragment[] mFrag;

    public PlayPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

        mFragments = new ArrayList<>();
        mFrag = new Fragment[TAB_TITLES.length] ;
    }

    /**
     * Makes a new fragment on each call and adds it to mFragments, which getItemPosition only
     * searches, so the positions may arrive in any order (for example 3 before 0).
     */
    @Override
    public Fragment getItem( int position ) {
        Fragment fragment = null;

        switch ( position ) {
            case 0:
                mFrag[position] = FragCondition.newInstance( mParam1, mParam2 );
                fragment = mFrag[position] ;
                mFragments.add( fragment );
                break;
            case 1:
                mFrag[position] = FragMeasure.newInstance( mcCom1, mParam2 );
                fragment = mFrag[position] ;
                mFragments.add( fragment );
                break;
            case 2:
                mFrag[position] = FragBgMeasure.newInstance( mcCom1, mParam2 );
                fragment = mFrag[position] ;
                mFragments.add( fragment );
                break;
            case 3:
                // mFilePath must be set before page 3 is created for the CSV view to be used.
                if( mFilePath == null ) {
                    mFrag[position] =  FragDataCheck.newInstance(mParam1, mParam2);
                } else {
                    mFrag[position] = FragCsvView2.newInstance(mFilePath, mParam2);
                }
                fragment = mFrag[position] ;
                mFragments.add( fragment );
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        return TAB_TITLES.length;
    }
    @Override
    public int getItemPosition( Object item ) {
        // The cast throws ClassCastException if the pager passes an object that is not a Fragment.
        Fragment instance = (Fragment) item;
        // Fragments made by getItem report POSITION_UNCHANGED; any other object gets
        // POSITION_NONE, which makes the pager remove it on notifyDataSetChanged.
        if( mFragments.contains( instance ) ) {
            return POSITION_UNCHANGED;
        }
        else {
            return POSITION_NONE;
        }
    }
    public void refresh() {
        //このクラスにたくさんのアダプタの変更を通知するために呼び出される
        notifyDataSetChanged();
    }
    public void destroyAllItem(ViewPager pager) {
        for(int i = 0; i < getCount(); i++){
            try{
                // instantiateItem returns the fragment already attached for position i or builds
                // one through getItem, and destroyItem then detaches it; any exception is ignored
                // so the loop still reaches every page.
                Object item = instantiateItem(pager, i);
                if(item != null){
                    destroyItem(pager, i, item);
                }
            }
            catch(Exception e){

            }
        }
    }
}
