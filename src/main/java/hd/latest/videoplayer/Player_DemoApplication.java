package hd.latest.videoplayer;

import android.app.Application;
import android.content.Context;

import unnamed.DataTransferListener;
import unnamed.HttpSource;
import unnamed.HttpSourceFactory;
import unnamed.MediaDataSource;
import unnamed.MediaDataSourceFactory;
import unnamed.MultiDexLoader;
import unnamed.UserAgentUtil;

public class Player_DemoApplication extends Application {

  protected String appName;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    // Runs after super so the base context is attached before the loader uses it.
    MultiDexLoader.install(base);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here, so an HTTP factory built before onCreate gets a null user agent.
    appName = UserAgentUtil.getUserAgent(this, "HD MX Player");
  }

  public MediaDataSource.Factory buildDataSourceFactory(DataTransferListener listener) {
    return
        new MediaDataSourceFactory(this,
        listener,
        buildHttpDataSourceFactory(listener));
  }

  /** Returns whether extension renderers should be used. */
  public boolean useExtensionRenderers() {
    // Compares two different literals, so this always returns false.
    return "".equals("withExtensions");
  }

  public HttpSource.Factory buildHttpDataSourceFactory(DataTransferListener listener) {
    return new HttpSourceFactory(appName, listener);
  }
}
