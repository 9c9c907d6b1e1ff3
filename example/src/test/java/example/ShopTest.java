/*
 * Selenium tests that open a shop site in a remote Chrome browser, with the hub address taken from
 * the HUB_URL environment variable. setUp runs before every test. It creates the driver only once
 * per test-class instance and then loads the shop's home page, so all tests in the instance share
 * one browser session and each one starts from that page.
 */
package example;

import java.net.URL;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.Assert;
import org.testng.SkipException;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class ShopTest {
    private static final Logger logger = LogManager.getLogger(ShopTest.class);
    private RemoteWebDriver driver;

    @BeforeMethod
    public void setUp() throws Exception {
        // Only the first setUp creates the driver. A missing HUB_URL makes new URL throw, which
        // fails setUp.
        if (driver == null) {
            driver = new RemoteWebDriver(new URL(System.getenv("HUB_URL")), new MutableCapabilities(Map.of("browserName", "chrome")));
        }
        driver.get("https://shop.example/");
    }

    @Test
    public void opensShop() {
        System.out.println("opened " + driver.getCurrentUrl());
        logger.info("shop page has {} characters", driver.getPageSource().length());
        Assert.assertTrue(driver.getCurrentUrl().contains("shop"));
    }

    @Test
    public void opensCart() {
        Assert.assertEquals(driver.getCurrentUrl(), "https://shop.example/cart", "not on the cart page");
    }

    @Test
    public void paysWithCoupon() {
        // Throwing SkipException makes TestNG report this test as skipped rather than failed.
        throw new SkipException("coupons are not offered yet");
    }

    /**
     * Disabled, so TestNG does not run it at all.
     */
    @Test(enabled = false)
    public void paysWithGiftCard() {
    }

    @AfterMethod
    public void tearDown() {
        logger.info("done on {}", driver.getCurrentUrl());
    }
}
