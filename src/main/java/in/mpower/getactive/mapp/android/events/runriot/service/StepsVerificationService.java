/*
 * Reads step counts from Google Fit for the last signed-in Google account along two separate
 * paths. On the live path, findFitnessDataSourcesForSensor looks up cumulative step sources and
 * registers a single listener, held in the static mListener until
 * unregisterFitnessDataListenerForSensor removes it. On the history path,
 * getStepsBetweenTimeStamps builds a read request that aggregates step deltas into daily buckets,
 * starts it asynchronously, and blocks the caller on a latch for up to 5 seconds. It then returns
 * the sum from getData, or -1 when the read failed or did not finish in time.
 */
package in.mpower.getactive.mapp.android.events.runriot.service;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.DataSourcesRequest;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import in.mpower.getactive.mapp.android.common.utils.GALogger;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads step counts from Google Fit via the Sensors and History APIs.
 */
public class StepsVerificationService {

    private static final String RUN_RIOT_TAG = "RUNRIOT";

    /**
     * One listener shared by the whole process. While set, it blocks any further sensor
     * registration.
     */
    private static OnDataPointListener mListener;
    private static final int REQUEST_OAUTH_REQUEST_CODE = 1;

    /**
     * Unregister the step listener from the Sensors API, if one was registered.
     */
    public static void unregisterFitnessDataListenerForSensor(Context context) {

        // mListener is cleared after removal, so a later findFitnessDataSourcesForSensor call can
        // register again.
        if (mListener == null) {
            return;
        }

        Fitness.getSensorsClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .remove(mListener);
        mListener = null;


    }

    /**
     * Find available step count data sources and register a listener on the first matching one.
     */
    public static void findFitnessDataSourcesForSensor(final Context context) {
        DataType dataType;

        dataType = DataType.TYPE_STEP_COUNT_CUMULATIVE;

        final DataType finalDataType = dataType;

        // With no signed-in account the method returns quietly; nothing is looked up or
        // registered.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null) {
            return;
        }
        Fitness.getSensorsClient(context, account)
                .findDataSources(
                new DataSourcesRequest.Builder()
                        // At least one datatype must be specified.
                        .setDataTypes(DataType.TYPE_STEP_COUNT_CUMULATIVE)
                        // Can specify whether data type is raw or derived.
                        .setDataSourceTypes(0)
                        .build())
                .addOnSuccessListener(new OnSuccessListener<List<DataSource>>() {

                    @Override
                    public void onSuccess(List<DataSource> dataSources) {
                        for (DataSource dataSource : dataSources) {


                            // registerFitnessDataListenerForSensor sets mListener before it
                            // returns, so this check lets only the first matching source get a
                            // listener. Later sources in the same list are skipped, as are later
                            // calls while a listener is still held.
                            if (dataSource.getDataType().equals(DataType.TYPE_STEP_COUNT_CUMULATIVE) && mListener == null) {

                                registerFitnessDataListenerForSensor(dataSource, finalDataType,context);

                            }
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    // The failure is swallowed: no listener is registered and nothing retries.
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Failed to find data sources

                    }
                });
    }

    /**
     * Register a listener with the Sensors API for the provided {@link DataSource} and
     * {@link DataType} combo.
     */
    private static void registerFitnessDataListenerForSensor(DataSource dataSource, DataType dataType,Context context) {
        // Assigned before the add request finishes; cleared again if that registration then
        // fails.
        mListener = new OnDataPointListener() {
            @Override
            public void onDataPoint(DataPoint dataPoint) {
                for (Field field : dataPoint.getDataType().getFields()) {
                    dataPoint.getValue(field);

                }
            }
        };

        // Captures this particular listener so the completion callback clears mListener only if it
        // still points to this registration. A newer listener, set after an unregister and
        // re-register, is left alone.
        final OnDataPointListener addedListener = mListener;
        Fitness.getSensorsClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .add(
                        new SensorRequest.Builder()
                                .setDataSource(dataSource) // Optional but recommended for custom data sets.
                                .setDataType(dataType) // Can't be omitted.
                                .setSamplingRate(1, TimeUnit.SECONDS)
                                .build(),
                        mListener)
                .addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (!task.isSuccessful() && mListener == addedListener) {
                                    mListener = null;
                                }
                            }
                        });
    }

    /**
     * Blocks the calling thread for up to 5 seconds. Task listeners added without an executor run
     * on the main thread, so a call from the main thread cannot be released by the read and
     * returns -1.
     */
    public static int getStepsBetweenTimeStamps(long starTime, long endTime,Context context) {
        return readHistorySteps(starTime, endTime,context);
    }

    private static int readHistorySteps(long starTime, long endTime,Context context) {
        // A one-element array lets the anonymous listeners write the result. It starts at -1,
        // which is the value returned when no callback has written to it.
        final int[] steps = {-1};

        DataReadRequest readRequest = queryFitnessData(starTime, endTime);

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        calculateStepsInAsync(context, steps, readRequest, countDownLatch);

        // Wait up to 5 seconds for the async read; -1 is returned if it doesn't finish in time.
        try {
            // The boolean result of await is ignored. A read that finishes after the timeout still
            // writes into the array, but the value has already been returned, so that write has no
            // effect.
            countDownLatch.await(5000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // After an interrupt the method logs and returns whatever the array holds at that
            // moment, usually -1.
            GALogger.error(RUN_RIOT_TAG,"Interrupted while calculating steps ",e);
        }
        return  steps[0];
    }

    private static void calculateStepsInAsync(Context context, final int[] steps, DataReadRequest readRequest, final CountDownLatch countDownLatch) {
        Fitness.getHistoryClient(context, GoogleSignIn.getLastSignedInAccount(context))
                .readData(readRequest)
                .addOnSuccessListener(new OnSuccessListener<DataReadResponse>() {
                    @Override
                    public void onSuccess(DataReadResponse dataReadResponse) {

                        // Both the success and the failure paths count the latch down once, so the
                        // waiting thread is released as soon as either one runs.
                        steps[0] = getData(dataReadResponse);
                        countDownLatch.countDown();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        GALogger.error(RUN_RIOT_TAG, "There was a problem reading the data.", e);
                        steps[0] = -1;
                        countDownLatch.countDown();
                    }
                });
    }

    /**
     * Aggregates step deltas over startTime to endTime in milliseconds, grouped by day. getData
     * adds up every bucket, so the bucket size changes how the data is split but not the total.
     */
    private static DataReadRequest queryFitnessData(long startTime,long endTime) {
        return new DataReadRequest.Builder()
                .aggregate(DataType.TYPE_STEP_COUNT_DELTA, DataType.AGGREGATE_STEP_COUNT_DELTA)
                // Analogous to a "Group By" in SQL, defines how data should be aggregated.
                .bucketByTime(1, TimeUnit.DAYS)
                .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Buckets come first; the top-level data sets are used only when the response has no buckets,
     * and an empty response gives 0. For example, two day buckets holding 3000 and 4500 steps give
     * 7500.
     */
    public static int getData(DataReadResponse dataReadResult) {
        int totalSteps = 0;
        if (dataReadResult.getBuckets().size() > 0) {
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();
                for (DataSet dataSet : dataSets) {
                    totalSteps += dumpDataSet(dataSet);
                }
            }
        } else if (dataReadResult.getDataSets().size() > 0) {

            for (DataSet dataSet : dataReadResult.getDataSets()) {
                totalSteps += dumpDataSet(dataSet);
            }
        }

        return totalSteps;
    }

    private static int dumpDataSet(DataSet dataSet) {
        int totalSteps = 0;
        for (DataPoint dp : dataSet.getDataPoints()) {
            for (Field field : dp.getDataType().getFields()) {
                Value val = dp.getValue(field);
                // Every field of every point is read as an int and added, so the total assumes
                // each field holds a step count.
                int currentSteps = val.asInt();
                totalSteps += currentSteps;
            }
        }
        return totalSteps;
    }

}
