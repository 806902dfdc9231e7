/*
 * A fragment that inflates the filter grid layout and keeps its root view in the public container
 * field. That field stays null until onCreateView runs.
 */
package com.pelveto.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class GridFragment extends Fragment {
	
	public View container = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		this.container = inflater.inflate(R.layout.filter_grid_fragment, group, false);
		return this.container;
	}
	
}
