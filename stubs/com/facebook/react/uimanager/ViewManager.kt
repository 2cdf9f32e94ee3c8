// Stand-in for React Native: the type of a package's view managers (this app has none).
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
