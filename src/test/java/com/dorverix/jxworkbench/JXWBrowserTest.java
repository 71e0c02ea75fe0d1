/*
 * Checks that a freshly started browser, connected to the test directory with an empty settings
 * folder, reports itself unlicenced, has no Workbench menu and offers the upgrade as the first
 * File item.
 */
package com.dorverix.jxworkbench;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.BeforeClass;
import org.junit.Test;

/** The browser starts unlicenced with an empty settings folder. */
public class JXWBrowserTest
{
    @BeforeClass
    public static void setUp() throws Exception
    {
        TestDirectory.start();
    }

    @Test
    public void unlicencedStartOffersTheUpgradeAndNoWorkbenchMenu() throws Exception
    {
        JXWBrowser browser = TestDirectory.browser();
        assertFalse(browser.isLicenced());
        JMenuBar bar = browser.getJMenuBar();
        List<String> menus = new ArrayList<>();
        // Menu titles are collected so that the missing Workbench menu and the position of File
        // can both be checked by name.
        for (int i = 0; i < bar.getMenuCount(); i++) menus.add(bar.getMenu(i).getText());
        assertFalse(menus.contains("Workbench"));
        JMenu file = bar.getMenu(menus.indexOf("File"));
        assertEquals("Upgrade to JXWorkBench", file.getItem(0).getText());
        browser.dispose();
    }
}
