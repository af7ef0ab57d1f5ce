package com.briratra;

import androidx.core.content.FileProvider;

/**
 * FileProvider subclass used to share files with external apps.
 */
public final class FileOpenerProvider extends FileProvider {}
