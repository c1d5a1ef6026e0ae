package com.obrivia.feishuantirecall;

import dalvik.system.DexFile;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test shadow for the runtime's dex file: a "dex" here is a zip whose .class entries name the
 * classes of the host's dex, so the module's scans list them as they would on a device. Loading
 * stays with the parent class loader.
 */
@Implements(value = DexFile.class, isInAndroidSdk = false)
public class DexListing {
    @RealObject private DexFile real;

    @Implementation
    public Enumeration<String> entries() throws IOException {
        Vector<String> names = new Vector<>();
        try (ZipFile zip = new ZipFile(real.getName())) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class")) names.add(name.substring(0, name.length() - 6).replace('/', '.'));
            }
        }
        return names.elements();
    }
}
