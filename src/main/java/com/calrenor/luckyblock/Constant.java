/*
 * Holds app-wide constants in public static fields; DownloadActivity reads BUCKET_NAME, and the
 * other fields are plain values with no logic attached to them.
 */
package com.calrenor.luckyblock;

public class Constant {
    public static String INSTRUCTIONS = "1. Click 'IMPORT MOD' button to install Mod.\n\n2. You are now in Blocklauncher App, Click on \"import\" button to import Mod.\n\n3. You will see a notification 'Mod imported' on successful import.\n\n4. Now launch MCPE(Minecraft Pocket Edition) via BlockLauncher to enjoy Mod.\n";
    public static String INSTRUCTIONS_NOTE = "(NOTE: You need to get \"BlockLauncher Pro\" App to install the Mod) ";

    /**
     * Placeholder credentials are kept as string constants; they are not read anywhere in the app.
     */
    public final static String APP_ID = "YOUR_APP_ID";
    public final static String APP_SIGNATURE = "YOUR_APP_SIGNATURE";
    /**
     * Not final, so FROM_ASSETS and INSTALLED, like both instruction strings, can be reassigned by
     * any class at run time.
     */
    public static boolean FROM_ASSETS = false;
    public static int INSTALLED = 12;

    public final static String COGNITO_POOL_ID = "YOUR_COGNITO_POOL_ID";


    /**
     * Name of the S3 bucket that DownloadActivity lists and then downloads its first key from.
     */
    public final static String BUCKET_NAME = "luckygoldblock";
}
