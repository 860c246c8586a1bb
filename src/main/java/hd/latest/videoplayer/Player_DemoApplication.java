/*
 * Sets up app-wide state for an ExoPlayer-based player. Multidex is installed while the base
 * context attaches, onCreate builds the user-agent string, and the factory methods hand callers
 * network and local data sources that report transfers to one listener.
 */
package hd.latest.videoplayer;

import android.app.Application;
import android.content.Context;

import android.support.multidex.MultiDex;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Util;

public class Player_DemoApplication extends Application {

  protected String appName;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Installed right after the base context is attached so that classes in secondary dex files
    // can be found before any later startup code needs them.
    MultiDex.install(base);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The HTTP factory below reads appName, so data-source factories built before onCreate runs
    // would get a null user agent.
    appName = Util.getUserAgent(this, "HD MX Player");
  }

  public DataSource.Factory buildDataSourceFactory(TransferListener listener) {
    // The HTTP factory serves network URIs, while the default factory handles local and content
    // URIs itself, and the same listener is passed to both.
    return
        new DefaultDataSourceFactory(this,
        listener,
        buildHttpDataSourceFactory(listener));
  }

  /** Returns whether extension renderers should be used. */
  public boolean useExtensionRenderers() {
    return "".equals("withExtensions");
  }

  public HttpDataSource.Factory buildHttpDataSourceFactory(TransferListener listener) {
    return new DefaultHttpDataSourceFactory(appName, listener);
  }
}
