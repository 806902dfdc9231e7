/*
 * Fragment that inflates LayoutRes.listFragmentLayout and returns its whole root, while rootView
 * holds only the child found by ViewRes.listViewId; rootView is null until onCreateView runs.
 */
package app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class ListFragment extends Fragment {
    
    public View rootView = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Inflate the layout for the fragment
        final View view = inflater.inflate(LayoutRes.listFragmentLayout, container, false);
        
        rootView = view.findViewById(ViewRes.listViewId);
        
        return view;
        
    }
    
}
