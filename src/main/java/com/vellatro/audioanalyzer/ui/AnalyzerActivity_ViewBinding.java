/*
 * Binds an AnalyzerActivity to its layout: the constructor stores two text views in the activity's
 * fields and forwards the run checkbox's toggle and the settings button's click to activity
 * methods. unbind detaches both listeners and clears those fields, and may run only once.
 */
package com.vellatro.audioanalyzer.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.vellatro.soundanalyzer.R;

public class AnalyzerActivity_ViewBinding implements Unbinder {
  private AnalyzerActivity target;

  /**
   * Kept only so unbind can remove the checked-change listener.
   */
  private View viewChbRun;

  private View viewBtnSetting;

  public AnalyzerActivity_ViewBinding(final AnalyzerActivity target, View source) {
    this.target = target;

    View view;
    target.tvPeak = Utils.findRequiredViewAsType(source, R.id.tvPeak, "field 'tvPeak'", TextView.class);
    target.tvNote = Utils.findRequiredViewAsType(source, R.id.tvNote, "field 'tvNote'", TextView.class);
    // If source lacks this view, the lookup fails with a message naming the handler method.
    view = Utils.findRequiredView(source, R.id.chbRun, "method 'onRunCheckedChanged'");
    viewChbRun = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            target.onRunCheckedChanged(isChecked);
          }
        });
    view = Utils.findRequiredView(source, R.id.btnSetting, "method 'onSettingClick'");
    viewBtnSetting = view;
    // The debouncing listener ignores clicks that come before it re-enables, so rapid taps reach
    // onSettingClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSettingClick();
      }
    });
  }

  @Override
  public void unbind() {
    AnalyzerActivity target = this.target;
    // The first call nulls target, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvPeak = null;
    target.tvNote = null;

    ((CompoundButton) viewChbRun).setOnCheckedChangeListener(null);
    viewChbRun = null;
    viewBtnSetting.setOnClickListener(null);
    viewBtnSetting = null;
  }
}
