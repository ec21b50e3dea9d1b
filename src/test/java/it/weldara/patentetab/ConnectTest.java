package it.weldara.patentetab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
  @Test public void connectsToTheStandIn() throws Exception {
    MainActivity app = Paired.launch().get(); Paired.scan(app, Paired.qr());
    System.out.println(Paired.screen(app)); assertTrue(Paired.screen(app).contains("● Online"));
    System.out.println(shadowOf(Paired.web(app)).getLastLoadedUrl());
  }
}
