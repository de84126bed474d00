/*
 * Turns a MediaStore audio row id into its external-storage content URI.
 */
package com.lanlavel.goodvoicerecorder.helpers

import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore

fun getAudioFileContentUri(id: Long): Uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
