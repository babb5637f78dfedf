/*
 * Shows a ViewPager filled by a SamplePagerAdapter built with 2 and 11, with a CircleIndicator
 * linked to it, wiring both once the layout exists.
 */
package com.evlalix.remoteswitch.application.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlalix.remoteswitch.application.CircleIndicator;
import com.evlalix.remoteswitch.application.R;
import com.evlalix.remoteswitch.application.SamplePagerAdapter;

public class LoopViewPagerFragment extends Fragment{

   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
      // attachToRoot is false because the fragment manager adds the returned view to container
      // itself; container only supplies layout parameters.
      return inflater.inflate(R.layout.fragment_sample_loop_viewpager, container, false);
   }

   @Override
   public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
      ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
      CircleIndicator indicator = (CircleIndicator) view.findViewById(R.id.indicator);
      viewPager.setAdapter(new SamplePagerAdapter(2,11));
      // Runs after setAdapter, so the pager already has its adapter when the indicator receives
      // it.
      indicator.setViewPager(viewPager);
   }
}
