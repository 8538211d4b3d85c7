package com.calrenor.luckyblock;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3Client;

import java.util.Map;

/**
 * Holds the one S3 client and TransferUtility of the app, and fills a row's map from a transfer.
 * The system properties luckyblock.cognito.endpoint and luckyblock.s3.endpoint point them at other
 * servers than AWS; unset, AWS itself is used.
 */
public class Util {
    /**
     * These are built on first use and kept for the life of the process. Contexts passed in later
     * calls are ignored.
     */
    private static AmazonS3Client sS3Client;
    private static TransferUtility sTransferUtility;

    /**
     * The S3 client, on unauthenticated Cognito credentials of Constant.COGNITO_POOL_ID.
     */
    public static AmazonS3Client getS3Client(Context context) {
        if (sS3Client == null) {
            AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(
                    new AnonymousAWSCredentials(), new ClientConfiguration());
            identityClient.setRegion(Region.getRegion(Regions.US_EAST_1));
            // This is read only while the first client is built, so setting it later has no
            // effect.
            String cognitoEndpoint = System.getProperty("luckyblock.cognito.endpoint");
            if (cognitoEndpoint != null) {
                identityClient.setEndpoint(cognitoEndpoint);
            }
            // Only the application context is passed, so the static client never holds on to an
            // activity.
            sS3Client = new AmazonS3Client(new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(), null, Constant.COGNITO_POOL_ID, null, null,
                    identityClient, null), Region.getRegion(Regions.US_EAST_1));
            String s3Endpoint = System.getProperty("luckyblock.s3.endpoint");
            if (s3Endpoint != null) {
                sS3Client.setEndpoint(s3Endpoint);
            }
        }
        return sS3Client;
    }

    public static TransferUtility getTransferUtility(Context context) {
        if (sTransferUtility == null) {
            // The transfer utility uses the same client, so it gets the same endpoints.
            sTransferUtility = TransferUtility.builder().s3Client(getS3Client(context))
                    .context(context.getApplicationContext()).build();
        }
        return sTransferUtility;
    }

    /**
     * Fills the map with the values of the row's views, from the observer's transfer.
     */
    public static void fillMap(Map<String, Object> map, TransferObserver observer, boolean isChecked) {
        long total = observer.getBytesTotal();
        // The total == 0 check avoids dividing by zero. Multiplying before dividing keeps the
        // precision: 150,000 of 300,000 bytes gives 50.
        int progress = total == 0 ? 0 : (int) (observer.getBytesTransferred() * 100 / total);
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", progress);
        // For example, "150000 / 300000".
        map.put("bytes", observer.getBytesTransferred() + " / " + total);
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
    }
}
