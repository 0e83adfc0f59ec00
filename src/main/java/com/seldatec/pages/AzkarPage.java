/*
 * Shows or hides the azkar page; when showing it, puts a control-panel shortcut labelled
 * app.appStr that points to Page.aboutPgId.
 */
package com.seldatec.pages;

import com.seldatec.MyActivity;
import com.seldatec.MyApplication;
import com.seldatec.Options;

public class AzkarPage extends Page {
  public AzkarPage(MyActivity act, MyApplication app, Options options) {
    super(act, app, options);
  }

  public void setVisible(boolean visible)
  {
    if (visible) // azkar page
      activity.controlPanel.displayNavigationShortcut(app.appStr, Page.aboutPgId);
    setVisible("azkarPage", visible);
  }
} // AzkarPage
