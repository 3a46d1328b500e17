package ro.telnera.noteincatalogparinte.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import ro.telnera.noteincatalogparinte.R;
import ro.telnera.noteincatalogparinte._fragments.AbsenteFragment;
import ro.telnera.noteincatalogparinte._fragments.ConduitaFragment;
import ro.telnera.noteincatalogparinte._fragments.MesajeFragment;
import ro.telnera.noteincatalogparinte._fragments.NoteFragment;
import ro.telnera.noteincatalogparinte._fragments.TesteFragment;

public class AdapterPager extends FragmentStatePagerAdapter {
    private String[] TITLES;
    private int stareCont;

    /**
     * State 0 gets a single tests tab, states 1 and 5 five tabs, any other state three titles.
     */
    public AdapterPager(FragmentManager fragmentManager, Context context, int stare) {
        super(fragmentManager);
        stareCont = stare;
        if (stareCont == 0) {  // mostenitor
            TITLES = new String[]{context.getResources().getString(R.string.pager_tab_teste)};
        } else if (stareCont == 1 || stareCont == 5) {  // elev: messages and conduct after the tests tab
            TITLES = new String[]{context.getResources().getString(R.string.pager_tab_note), context.getResources().getString(R.string.pager_tab_absente), context.getResources().getString(R.string.pager_tab_teste), context.getResources().getString(R.string.pager_tab_mesaje), context.getResources().getString(R.string.pager_tab_conduita)};
        } else {
            TITLES = new String[]{context.getResources().getString(R.string.pager_tab_note), context.getResources().getString(R.string.pager_tab_absente), context.getResources().getString(R.string.pager_tab_teste)};
        }
    }

    @Override
    public Fragment getItem(int position) {

        // Only states 1 and 5 map positions to the five fragments. Any other state returns
        // TesteFragment at every position, so it shows three tabs all holding tests.
        if (stareCont == 1 || stareCont == 5) {  // elev
            if (position == 0) {
                return new NoteFragment();
            } else if (position == 1) {
                return new AbsenteFragment();
            } else if (position == 2) {
                return new TesteFragment();
            } else if (position == 3) {
                return new MesajeFragment();
            } else {
                return new ConduitaFragment();
            }
        } else {  // mostenitor
            return new TesteFragment();
        }
    }

    @Override
    public int getCount() {
        // The tab count comes from TITLES, so it must agree with what getItem returns.
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

}
