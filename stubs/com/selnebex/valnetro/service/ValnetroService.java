/*
 * Stand-in for the outside Valnetro service, another app that drives card readers and a payment
 * processor and is not rebuilt here. It answers the binder call that
 * app.valnetro.service.ValnetroService.Stub.Proxy makes (transaction code 1: the interface token, a
 * 1/0 flag, the request Bundle; reply: no exception, flag 1, the reply Bundle of strings) from the
 * request's u_action, with no card reader and no processor: a card "arrives" after a card-wait
 * time (system property valnetro.cardwait.ms, 300 ms by default), a positive decimal amount is
 * approved, and the device types come from a small table of its own.
 */
package com.selnebex.valnetro.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ValnetroService extends Service {

    static final String DESCRIPTOR = "com.selnebex.valnetro.service.IValnetroService";
    static final String VERSION = "Valnetro stand-in 1.0";

    /** devicetype, model, connectivity of the readers the stand-in knows. */
    static final String[][] DEVICE_TYPES = {
            {"BTR100", "Pocket Bluetooth Reader", "Bluetooth"},
            {"DUO300", "Dual Link Reader", "USB,Bluetooth"},
            {"USB200", "Countertop USB Reader", "USB"},
            {"AUD400", "Audio Jack Reader", "Audio"},
    };

    /** u_ids waiting for a card; counting a latch down cancels that wait. */
    private final Map<String, CountDownLatch> waiting = new ConcurrentHashMap<>();
    /** u_ids whose card was read by txnstart, waiting for txnfinish. */
    private final Set<String> started = ConcurrentHashMap.newKeySet();

    private final Binder binder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != FIRST_CALL_TRANSACTION)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            Bundle request = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
            Bundle answer = answer(request);
            reply.writeNoException();
            reply.writeInt(1);
            answer.writeToParcel(reply, 0);
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    Bundle answer(Bundle request) {
        String action = String.valueOf(request.getString("u_action"));
        String id = request.getString("u_id");
        Bundle reply;
        switch (action) {
            case "version":
                reply = success(VERSION);
                break;
            case "bluetoothlist":
                reply = success("Bonded Bluetooth devices");
                reply.putString("DataBlock", bondedDevices());
                break;
            case "devicetypes":
                StringBuilder csv = new StringBuilder("devicetype,model,connectivity\n");
                for (String[] type : DEVICE_TYPES)
                    csv.append(type[0]).append(',').append(type[1]).append(",\"").append(type[2]).append("\"\n");
                reply = success("Device types");
                reply.putString("DataBlock", csv.toString());
                break;
            case "txnrequest":
            case "txnstart":
                reply = waitForCard(action, id, request.getString("amount"));
                break;
            case "status":
                if (id != null && waiting.containsKey(id))
                    reply = cancelable(success("Insert, swipe or tap the card"));
                else if (id != null && started.contains(id))
                    reply = cancelable(success("Card read: enter the amount"));
                else
                    reply = refusal("No transaction " + id);
                break;
            case "cancel":
                CountDownLatch wait = id == null ? null : waiting.get(id);
                if (wait != null)
                    wait.countDown();
                if (wait != null || (id != null && started.remove(id)))
                    reply = success("Transaction " + id + " cancelled");
                else
                    reply = refusal("No transaction " + id);
                break;
            case "txnfinish":
                reply = id != null && started.remove(id)
                        ? approve(request.getString("amount")) : refusal("No started transaction " + id);
                break;
            case "deviceload":
            case "deviceinfo":
            case "devicereboot":
                reply = device(action, request);
                break;
            case "passthrough":
                reply = new Bundle(request);
                reply.remove("u_action");
                reply.putString("u_errorcode", "SUCCESS");
                break;
            default:
                reply = refusal("Unknown action " + action);
                break;
        }
        if (id != null)
            reply.putString("u_id", id);
        return reply;
    }

    private Bundle waitForCard(String action, String id, String amount) {
        if (id == null)
            return refusal("u_id missing");
        CountDownLatch cancel = new CountDownLatch(1);
        waiting.put(id, cancel);
        boolean cancelled;
        try {
            cancelled = cancel.await(Long.getLong("valnetro.cardwait.ms", 300), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            cancelled = true;
        } finally {
            waiting.remove(id);
        }
        if (cancelled)
            return refusal("Transaction cancelled");
        if (action.equals("txnrequest"))
            return approve(amount);
        started.add(id);
        return success("Card read");
    }

    private Bundle device(String action, Bundle request) {
        String device = request.getString("u_device");
        String type = request.getString("u_devicetype");
        if (device == null || device.isEmpty() || type == null || type.isEmpty())
            return refusal("u_device and u_devicetype required");
        if (action.equals("devicereboot"))
            return success("Rebooting " + device);
        if (action.equals("deviceload")) {
            String load = request.getString("u_forceload", "none");
            switch (load) {
                case "full": return success("Full load of " + device + " done");
                case "yes": return success("Forced load of " + device + " done");
                case "none": return success(device + " is up to date");
                default: return refusal("Unknown u_forceload " + load);
            }
        }
        for (String[] known : DEVICE_TYPES) {
            if (known[0].equals(type)) {
                Bundle reply = success("Device info");
                reply.putString("u_device", device);
                reply.putString("u_devicetype", type);
                reply.putString("model", known[1]);
                return reply;
            }
        }
        return refusal("Unknown device type " + type);
    }

    private Bundle approve(String amount) {
        if (amount == null || !amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0)
            return refusal("Invalid amount " + amount);
        Bundle reply = success("APPROVED " + amount);
        reply.putString("code", "AUTH");
        return reply;
    }

    private String bondedDevices() {
        StringBuilder csv = new StringBuilder("name,mac\n");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice device : bonded) {
                String name = device.getName() == null ? "" : device.getName().replace("\"", "\"\"");
                csv.append('"').append(name).append("\",").append(device.getAddress()).append('\n');
            }
        }
        return csv.toString();
    }

    private static Bundle cancelable(Bundle reply) {
        reply.putString("u_cancelable", "yes");
        return reply;
    }

    private static Bundle success(String verbiage) {
        Bundle reply = new Bundle();
        reply.putString("u_errorcode", "SUCCESS");
        reply.putString("verbiage", verbiage);
        return reply;
    }

    private static Bundle refusal(String verbiage) {
        Bundle reply = new Bundle();
        reply.putString("code", "DENY");
        reply.putString("u_errorcode", "ERROR");
        reply.putString("verbiage", verbiage);
        return reply;
    }
}
