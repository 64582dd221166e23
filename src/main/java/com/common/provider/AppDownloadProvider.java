/*
 * Subclasses FileProvider with no added behavior, giving a distinct provider class.
 */
package com.common.provider;

import androidx.core.content.FileProvider;

public class AppDownloadProvider extends FileProvider {
}
