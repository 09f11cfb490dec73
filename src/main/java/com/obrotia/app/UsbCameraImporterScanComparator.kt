package com.obrotia.app

import java.util.Comparator

/** Orders photos newest first by creation time. */
internal class UsbCameraImporterScanComparator : Comparator<UsbCameraImporter.Photo> {
    override fun compare(a: UsbCameraImporter.Photo, b: UsbCameraImporter.Photo): Int =
        compareValues(b.created, a.created)
}
