/*
 * Chooses the day or night theme from the stored preference before each subclass activity is
 * created.
 */
package com.gm.novelreader

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * 页面基类：在 onCreate 之前根据「夜间模式」开关切换主题——
 *  - false → 日间主题（AppTheme）
 *  - true → 夜间主题（AppThemeNight）
 *
 * 使用方法：把Activity里的 AppCompatActivity 改成 BaseActivity 即可。
 */
abstract class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must run before super.onCreate; otherwise the activity is set up with the old
        // theme.
        setTheme(if (Prefs.night(this)) R.style.AppThemeNight else R.style.AppTheme)
        super.onCreate(savedInstanceState)
    }
}
