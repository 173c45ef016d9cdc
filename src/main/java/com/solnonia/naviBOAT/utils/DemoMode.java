/*
 * Simulates a boat for demo mode: it keeps a fake position, heading, battery and satellite values
 * and rebuilds them into one pong status string whenever they change. teleMsg handles incoming
 * control messages: it toggles light and function states and parses JSON commands that start or
 * stop a task route. A "task" command fills points, pointsTarget and flapsOpenTarget; once its
 * final entry is "k:k", createTask starts a worker thread that walks the route, moves the position
 * and heading, and queues progress messages. The worker and the caller share these lists,
 * taskActualRunning, threadTaskRunning and queueTeleMsg, and stopAp clears them all.
 */
package com.solnonia.naviBOAT.utils;

import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.solnonia.naviBOAT.ui.activity.MainActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

public class DemoMode {

    private SharedPreferences loginSettings;
    public Global global;

    /**
     * Start position used when the constructor receives null; stopAp also returns the position
     * here.
     */
    public final LatLng defaultCoordinates = new LatLng(50.806265, 19.081020);
    public final Integer batteryTxPercent = 90;
    public final Integer batteryRxPercent = 70;
    public final Integer rssiValue = 40;
    public Integer satNum = 15;

    public String pongResponse = "";
    public String telemetryResponse = "";

    /**
     * Current simulated position; change it through setPongCoordinates so that pongResponse
     * follows.
     */
    public LatLng actualCoordinates = null;

    private Integer light2State = 0;
    private Integer funcState = 0;
    /**
     * Set only by setTaskActualRunning: 1 while a task number above 0 is active, 0 otherwise.
     */
    private Integer autoPilotRunning = 0;
    /**
     * Task leg being sailed, counted from 1; the worker reads its target at
     * pointsTarget[taskActualRunning - 1].
     */
    private Integer taskActualRunning = 0;
    private Double actualHeading = 250.0;

    /**
     * The worker thread loops while this is true; stopAp sets it false.
     */
    public Boolean threadTaskRunning = false;

    /**
     * Interpolated route, appended by generateListBetweenTwoPoints and walked step by step by the
     * worker thread; it keeps growing across task messages until stopAp clears it.
     */
    public List<LatLng> points = new ArrayList<>();
    public List<LatLng> pointsTarget = new ArrayList<>();
    public List<LatLng> flapsOpenTarget = new ArrayList<>();

    public DemoMode(LatLng defCoordinates) {

        if(defCoordinates == null)
            actualCoordinates = defaultCoordinates;
        else
            actualCoordinates = defCoordinates;

        // Position must be set before any pong string is built, because updatePongResponse reads
        // actualCoordinates, which starts out null.
        setPongCoordinates(actualCoordinates);

        // The satellite count is drawn after the first pong build, so the string is rebuilt to
        // carry the new count.
        satNum = getRandomNumber(14,16);
        updatePongResponse();

        telemetryResponse = "[CTRL_BATTERY]"+batteryTxPercent;
        // The queueTeleMsg field initializer runs before this constructor body, so the queue
        // already exists here.
        queueTeleMsg.add(telemetryResponse); // wyślij baterię nadajnika

    }

    /**
     * The cast truncates, so the result lies in [min, max - 1]; for (14, 16) it is 14 or 15.
     */
    private int getRandomNumber(int min,int max) {
        return (int) ((Math.random() * (max - min)) + min);
    }

    public void updatePongResponse() {

        // With defaults and satNum 15 this gives
        // "[PONG-DEMO];40;15,2,50.806265,19.08102,None;250.0;0;0;0;70;None;0": rssi, satellites,
        // position, heading, autopilot flag, a fixed 0, task index, receiver battery.
        pongResponse = "[PONG-DEMO];"+rssiValue+";"+satNum+",2,"+ actualCoordinates.latitude+","+ actualCoordinates.longitude+",None;"+actualHeading+";"+autoPilotRunning+";0;"+taskActualRunning+";"+batteryRxPercent+";None;0";

    }

    /**
     * Outgoing messages, filled by the constructor, by teleMsg and by the worker thread.
     */
    public Queue<String> queueTeleMsg = new LinkedList<>();
    public void teleMsg(String teleMsgReceived) {

        Log.e("DEMO","Received TELE-MSG in DemoMode >> "+teleMsgReceived);

        // Plain command strings are checked first; they then fail JSON parsing below and the empty
        // catch ignores that failure.
        if(teleMsgReceived.equals("!LIGHT2_SET")) {

            if(light2State == 0) {
                light2State = 1;
            } else {
                light2State = 0;
            }

            // The state is echoed only while the transmitter is not connected (False or Pending);
            // after a light toggle from 0 the message is "[INFO-CTRL]0,1,0".
            if(MainActivity.txconnected == MainActivity.TxConnected.False || MainActivity.txconnected == MainActivity.TxConnected.Pending) {

                queueTeleMsg.add("[INFO-CTRL]"+0+","+ light2State +","+ funcState);
            }

        }

        if(teleMsgReceived.equals("!FUNC_SET")) {

            if(funcState == 0) {
                funcState = 1;
            } else {
                funcState = 0;
            }

            if(MainActivity.txconnected == MainActivity.TxConnected.False || MainActivity.txconnected == MainActivity.TxConnected.Pending) {

                queueTeleMsg.add("[INFO-CTRL]"+0+","+ light2State +","+ funcState);
            }
        }

        // tryb DEMO: obsługa poleceń JSON (klapy, zadania, zatrzymanie autopilota)
        try {

            JSONObject jsonObject = new JSONObject(teleMsgReceived);

            if(jsonObject.has("flap_open")) {

                // Reports flap status 3 under the same connection condition as the toggles.
                if(MainActivity.txconnected == MainActivity.TxConnected.False || MainActivity.txconnected == MainActivity.TxConnected.Pending) {

                    queueTeleMsg.add("[INFO][TASK]3");
                }

            }

            if(jsonObject.has("task")) {

                LatLng startCoord;

                // The first leg starts from the home position if one is set, otherwise from the
                // current position.
                if(Global.homeCoordinates == null)
                    startCoord = Global.actCoordinates;
                else
                    startCoord = Global.homeCoordinates;

                JSONArray jsonArray = jsonObject.getJSONArray("task");

                Integer tasksCount = 0;
                Integer taskId = 0;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObjectIn = jsonArray.getJSONObject(i);

                    // Each entry has "n" as "id:count", a target lat/lon, and "fp" above 0 when
                    // flaps should open there.
                    String taskN = jsonObjectIn.getString("n");
                    double lat = jsonObjectIn.getDouble("lat");
                    double lon = jsonObjectIn.getDouble("lon");
                    int flapOpen = jsonObjectIn.getInt("fp");

                    if(flapOpen > 0) {

                        //Użyjemy stworzonego punktu docelowego do sprawdzania przed zatrzymaniem.
                        flapsOpenTarget.add(new LatLng(lat, lon));
                        System.out.println("1:"+lat);
                            
                    }

                    // Zapisz punkt na którym znajduje się cel dla każdego task
                    pointsTarget.add(new LatLng(lat, lon));

                    // For example "2:3" gives taskId 2 and tasksCount 3.
                    String[] taskNSpilit = taskN.split(":");
                    taskId = Integer.parseInt(taskNSpilit[0]);
                    tasksCount = Integer.parseInt(taskNSpilit[1]);

                    // Location.distanceBetween gives metres; the truncated value becomes the step
                    // count, so the route has roughly one point per metre. Leg 1 starts at
                    // startCoord, and each later leg starts at the last point already on the
                    // route.
                    if(taskId == 1) {

                        float[] results = new float[1];

                        Location.distanceBetween(startCoord.latitude, startCoord.longitude,
                                lat, lon, results);

                        Integer distance = (int) results[0];

                        generateListBetweenTwoPoints(new LatLng(startCoord.latitude, startCoord.longitude), new LatLng(lat, lon), distance);

                    }
                    else if(taskId > 1){

                        float[] results = new float[1];

                        Location.distanceBetween(points.get(points.size()-1).latitude, points.get(points.size()-1).longitude,
                                lat, lon, results);

                        Integer distance = (int) results[0];

                        generateListBetweenTwoPoints(new LatLng(points.get(points.size()-1).latitude, points.get(points.size()-1).longitude), new LatLng(lat, lon), distance);

                    }


                }


                // Only the last entry processed sets taskId and tasksCount, so the thread starts
                // only when it reads "k:k", such as "3:3"; earlier messages just add to the route.
                if(taskId.equals(tasksCount)) {
                    createTask(points, tasksCount);
                }

            }

            // "ap-stop" resets without a notice, and "ap-demo-stop" adds the demo notice.
            if(jsonObject.has("ap-stop")) {

                // stop tryb automatycznego pilota
                stopAp(false);


            }

            if(jsonObject.has("ap-demo-stop")) {

                // stop tryb automatycznego pilota
                stopAp(true);


            }

        } catch (Exception e ) {
        }

    }


    /**
     * Sets task 1 (autopilot flag 1), then runs a thread that waits 500 ms and walks every route
     * point with an 800 ms step. If the thread reaches the end of the list without returning, it
     * starts the list again while threadTaskRunning stays true. From teleMsg the points parameter
     * is the same list as the field.
     */
    public void createTask(List<LatLng> points, Integer tasksAll) {

        threadTaskRunning = true;

        setTaskActualRunning(1);

        // Exceptions inside a pass are caught by the loop's own try; this handler only logs what
        // escapes it.
        Thread.UncaughtExceptionHandler h = new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread th, Throwable ex) {
                System.out.println("Uncaught exception: " + ex);
            }
        };

        Thread demoProccess = new Thread(new Runnable() {
            public void run() {
                try{
                    Thread.sleep(500); } catch (Exception ignored) {}

                while (threadTaskRunning) {

                    try
                    {
                        // Szybkość poruszania się po uzyskanych punktach
                        for(int i = 0; i < points.size(); i++) {

                            setPongCoordinates(points.get(i));


                            if(pointsTarget.size() >= taskActualRunning-1) {

                                double latTarget = pointsTarget.get(taskActualRunning - 1).latitude;
                                double lonTarget = pointsTarget.get(taskActualRunning - 1).longitude;

                                float[] results = new float[1];

                                Location.distanceBetween(points.get(i).latitude, points.get(i).longitude, latTarget, lonTarget, results);

                                Integer distance = (int) results[0];

                                System.out.println("Distance to target: " + distance + " meters.");


                                // Obliczanie kierunku płynięcia
                                actualHeading = (bearing(points.get(i).latitude, points.get(i).longitude, latTarget, lonTarget));


                                // Distance is whole metres; at exactly 10 the approach status 1 is
                                // queued and the walk pauses for 3 s.
                                if (distance == 10) {

                                    queueTeleMsg.add("[INFO][TASK]1");

                                    //Czeka w Thread na wykonanie następnych operacji.
                                    Thread.sleep(3000);
                                }

                                // On arrival, status 2 is queued, and status 3 is queued for each
                                // flap target within 3 m of this point.
                                if (distance == 0) {

                                    queueTeleMsg.add("[INFO][TASK]2");

                                    //Czeka w Thread na wykonanie następnych operacji.
                                    Thread.sleep(2000);


                                    for (int j = 0; j < flapsOpenTarget.size(); j++) {

                                        System.out.println("2: " + flapsOpenTarget.get(j).latitude);
                                        System.out.println("3: " + points.get(i).latitude);

                                        float[] flapResults = new float[1];

                                        Location.distanceBetween(flapsOpenTarget.get(j).latitude, flapsOpenTarget.get(j).longitude,
                                                points.get(i).latitude, points.get(i).longitude, flapResults);

                                        Integer flapDistance = (int) flapResults[0];

                                        if (flapDistance <= 3) {
                                            queueTeleMsg.add("[INFO][TASK]3");
                                        }
                                    }


                                    // With tasksAll 3: when leg 3 arrives, 3 < 4 holds, so stopAp
                                    // ends the run and return ends the thread; when leg 2 arrives,
                                    // 3 < 3 fails and leg 3 begins.
                                    if(tasksAll < taskActualRunning + 1) {
                                        // stop tryb automatycznego pilota
                                        stopAp(false);

                                        return;
                                    } else {
                                        //Zwiększamy zmienną z id następnego zadania.
                                        setTaskActualRunning(taskActualRunning + 1);

                                    }

                                }


                            }



                            // About one metre per 0.8 s along the route.
                            Thread.sleep(800);

                        }
                    } catch (Exception e) { System.out.println("Exception: "+e); }
                }
            } });
        demoProccess.setUncaughtExceptionHandler(h);
        demoProccess.start();

    }


    /**
     * Clears the route and targets, returns to the default position, sets task 0 (autopilot flag
     * 0) and clears threadTaskRunning so the worker leaves its while loop.
     */
    public void stopAp(Boolean demoMode) {


        System.out.println(demoMode);
        points.clear();
        pointsTarget.clear();
        flapsOpenTarget.clear();

        setPongCoordinates(defaultCoordinates);

        //Resetuje zmienną odpowiedzialną za wykonywanie zadań.
        setTaskActualRunning(0);


        threadTaskRunning = false;


        // Only a manual demo stop queues the notice that position and plan go back to their start.
        if(demoMode) {

            queueTeleMsg.add("[INFO] Tryb DEMO: Pamiętaj że w trybie demo po ręcznym zatrzymaniu autopilota, pozycja GPS oraz plan wraca do poziomu startowego.");

        }
    }


    /**
     * Initial great-circle bearing from start to target, in degrees. atan2 gives -180..180, and
     * adding 360 then taking % 360 maps this to 0..360; due east on the equator gives y = sin(dL),
     * x = 0, so 90.
     */
    public double bearing(double latStart, double lonStart, double latTarget, double lonTarget) {
        double phi1 = Math.toRadians(latStart);
        double phi2 = Math.toRadians(latTarget);
        double dL = Math.toRadians(lonTarget - lonStart);
        double y = Math.sin(dL) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dL);
        double suma = Math.toDegrees(Math.atan2(y, x));
        return (suma + 360) % 360;
    }

    /**
     * Straight-line interpolation in raw degrees, appending ile + 1 points (both ends included) to
     * the shared points field and returning that field. For howMuch 2, ile is 3, each step is one
     * third of the span, and i runs 0..3, giving 4 points.
     */
    public List<LatLng> generateListBetweenTwoPoints(LatLng start, LatLng end,Integer howMuch) {

        double latPoint1 = start.latitude;
        double lonPoint1 = start.longitude;
        double latPoint2 = end.latitude;
        double lonPoint2 = end.longitude;
        Integer ile = howMuch + 1;

        double dLat = latPoint1 - latPoint2;
        double dLon = lonPoint1 - lonPoint2;

        Double interval = Math.sqrt(dLat*dLat + dLon*dLon) / ile;
        // atan2 takes (dLon, dLat), so cos gives the latitude part of each step and sin gives the
        // longitude part.
        Double angle = Math.atan2(lonPoint2 - lonPoint1, latPoint2 - latPoint1);

        for(int i = 0; i <= ile; i++) {
            Double x = i*interval*Math.cos(angle)+latPoint1;
            Double y = i*interval*Math.sin(angle)+lonPoint1;

            points.add(new LatLng(x,y));

        }
        return points;
    }

    /**
     * Positive values mark the autopilot as running, and 0 stops it; the pong string is rebuilt
     * either way.
     */
    public void setTaskActualRunning(Integer task) {

        if(task > 0)
            autoPilotRunning = 1;
        else {
            autoPilotRunning = 0;
            taskActualRunning = 0; // reset licznika aktywnego etapu zadania w przypadku zatrzymania zadania!
        }

        taskActualRunning = task;
        updatePongResponse();

    }


    /**
     * Rebuilding here keeps pongResponse in step with every position change, including those from
     * the worker thread.
     */
    public void setPongCoordinates(LatLng actualCoordinates) {
        this.actualCoordinates = actualCoordinates;
        updatePongResponse();
    }


}
