package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // MyApplication is not in the build yet
public class ResourceTableTest {

    @Test
    public void appResourcesResolve() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.seldatec", context.getPackageName());
        assertEquals("Prayers Gadget", context.getString(R.string.app_name));
        View row = LayoutInflater.from(context).inflate(R.layout.file_details, null);
        assertNotNull(row.findViewById(R.id.file_details_img));
        assertNotNull(context.getDrawable(R.drawable.folder));
    }
}
