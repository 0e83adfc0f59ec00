/*
 * Runs the first start with both location providers off but a connected Wi-Fi network, so the
 * place must come from an HTTP address lookup. That lookup is answered by an IpApiServer from a
 * CSV table. firstRunWithLookupFrom points the JVM's HTTP proxy at the server, makes AsyncTasks
 * run inline, answers the language and caution dialogs and returns Options. stopLookupService
 * closes the server after each test and puts the proxy port back.
 */
package com.seldatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;

import ipapi.IpApiServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * First run on a device with Internet but no location provider: after the language and caution
 * dialogs the place comes from the address lookup, answered by the stand-in stubs/ipapi.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFromInternetTest {

    private IpApiServer lookupService;
    /**
     * Read when the test object is built, before the helper overwrites it, so stopLookupService
     * can restore the earlier port or clear the property.
     */
    private final String proxyPort = System.getProperty("http.proxyPort");

    @After
    public void stopLookupService() {
        lookupService.close();
        if (proxyPort == null) System.clearProperty("http.proxyPort");
        else System.setProperty("http.proxyPort", proxyPort);
    }

    private Options firstRunWithLookupFrom(String tablePath) throws Exception {
        // The server is asked for port 0, and the port it actually listens on is read back with
        // getPort.
        lookupService = new IpApiServer(0, tablePath);
        // http.proxyHost and http.proxyPort are the JDK's standard proxy properties, so the app's
        // plain HTTP requests reach the local server whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lookupService.getPort()));
        // AsyncTask work runs on the calling thread, so the lookup completes during the caution
        // click and the following idle delivers its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppHost.forgetEarlierApp();

        MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off, no fix can come from the device, which leaves the network
        // lookup.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        AppHost.pageLoaded(activity);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // English
        shadowOf(Looper.getMainLooper()).idle();
        // Cleared before the caution OK, so the cityAndCountry checks see only what detection
        // sent.
        AppHost.scripts.setLength(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // caution: OK
        shadowOf(Looper.getMainLooper()).idle();
        return Options.getInstance();
    }

    @Test
    public void detectionTakesTheNearestCityOfTheAddressPlace() throws Exception {
        Options options = firstRunWithLookupFrom("stubs/ipapi/ranges.csv"); // 127.0.0.1 is in Amman

        assertEquals("Jordan", options.Country());
        assertEquals("Amman", options.City());
        // A tolerance of 0.05 is allowed, since the coordinates are those of the city chosen as
        // nearest to the looked-up place.
        assertEquals(31.95, options.Latitude(), 0.05);
        assertEquals(35.93, options.Longitude(), 0.05);
        assertEquals(180, options.TimeZone());
        assertTrue(AppHost.sent("cityAndCountryMD.innerHTML='Amman, Jordan';"));
    }

    @Test
    public void anAddressTheServiceDoesNotKnowChangesNothing() throws Exception {
        Path table = Files.createTempFile("ranges", ".csv");
        // A table holding only its header row has no range for any address.
        Files.write(table, "from,to,country,countryCode,region,regionName,city,zip,lat,lon,timezone,isp,org,as\n".getBytes());
        Options options = firstRunWithLookupFrom(table.toString()); // answers fail

        // The country, city and time zone keep the values a fresh start has, and no place label is
        // sent to the page.
        assertEquals("Palestine", options.Country());
        assertEquals("AlQuds", options.City());
        assertEquals(120, options.TimeZone());
        assertFalse(AppHost.sent("cityAndCountry"));
        Files.delete(table);
    }
}
