/*
 * Fragment whose onCreateView inflates LayoutRes.fragmentLayout without attaching it and keeps the
 * root in rootView, which stays null until then.
 */
package app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class LayoutFragment extends Fragment {
    
    public View rootView = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        rootView = inflater.inflate(LayoutRes.fragmentLayout, container, false);
        
        return rootView;
        
    }
    
}
