/*
 * Stand-in for the course server's REST endpoints behind R.string.domain, which can't be had here:
 * courses with their containers and lectures, lectures, the users' course payments, the list of
 * screen-capturing apps, the app's newest version and the database structure revisions. Its data is
 * data.json "courses". Course, lecture, payment and app-list answers are AES-encrypted JSON, as
 * the app's EncryptedGsonConverterFactory reads them; refusals are non-2xx answers whose body is
 * the AES-encrypted {"retCode", "errorMsg"}. Payments and the device rule are BackendStub's.
 */
package com.dorlero.stub.backend;

import com.dorlero.libdoyacutils.security.AESCryptor;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class CourseEndpoints {
    private CourseEndpoints() {}

    static void register(BackendStub stub) {
        stub.on("/doyacimpl/rest/course/get.php", call -> course(stub, call));
        stub.on("/doyacingang/rest/lecture/get.php", call -> lecture(stub, call));
        stub.on("/doyacingang/rest/coursePayment/get.php", call -> payment(stub, call));
        stub.on("/doyacingang/rest/coursePayment/getSynchronizedData.php", call -> synchronizedPayments(stub, call));
        stub.on("/doyacingang/rest/android/getCapturableApps.php", call -> encrypted(call, data(stub).get("capturableApps")));
        stub.on("/dorlero/rest/android/getRecentVersion.php", call -> data(stub).get("appVersion"));
        stub.on("/dorlero/rest/android/getDbStructureRevisions.php", call -> revisions(data(stub), call));
    }

    private static JsonObject data(BackendStub stub) {
        return stub.data().getAsJsonObject("courses");
    }

    /** typedPk (rcN, mcN, scN), includeLectures, userId, includePayment, deviceId. */
    private static Object course(BackendStub stub, BackendStub.Call call) throws Exception {
        if (!stub.deviceAccepted(call.param("deviceId"))) return refuseDevice(call);
        JsonObject data = data(stub);

        String typedPk = call.param("typedPk");
        JsonObject found = findCourse(data, typedPk);
        if (found == null) return refuse(call, 404, 404, "강좌 정보를 찾을 수 없습니다.");

        JsonObject course = found.deepCopy();
        if (!"true".equals(call.param("includeLectures"))) course.remove("lectureContainers");

        String userId = call.param("userId");
        if ("true".equals(call.param("includePayment")) && userId != null && !typedPk.startsWith("sc")) {
            JsonObject payment = stub.activePayment(userId, typedPk);
            if (payment != null) course.add("coursePayment", payment.deepCopy());
        }
        return encrypted(call, course);
    }

    /** no, and linkDb or typedPk; userId and deviceId when the app checks the device. */
    private static Object lecture(BackendStub stub, BackendStub.Call call) throws Exception {
        if (!stub.deviceAccepted(call.param("deviceId"))) return refuseDevice(call);
        JsonObject data = data(stub);

        long no;
        try {
            no = Long.parseLong(call.param("no"));
        } catch (RuntimeException e) {
            return refuse(call, 400, 400, "강의 번호가 올바르지 않습니다.");
        }
        String linkDb = call.param("linkDb");
        String typedPk = call.param("typedPk");

        for (String type : new String[] {"regularCourses", "miniCourses", "specialCourses"}) {
            for (JsonElement course : data.getAsJsonArray(type)) {
                for (JsonObject lecture : lectures(course.getAsJsonObject())) {
                    if (lecture.get("no").getAsLong() != no) continue;
                    if (linkDb != null && !linkDb.equals(lecture.get("link_db").getAsString())) continue;
                    if (typedPk != null && !typedPk.equals(lecture.get("typedPk").getAsString())) continue;
                    return encrypted(call, lecture);
                }
            }
        }
        return refuse(call, 404, 404, "강의 정보를 찾을 수 없습니다.");
    }

    /** no: one payment by its number. */
    private static Object payment(BackendStub stub, BackendStub.Call call) throws Exception {
        for (JsonElement payment : stub.data().getAsJsonArray("payments")) {
            if (payment.getAsJsonObject().get("no").getAsString().equals(call.param("no"))) return encrypted(call, payment);
        }
        return refuse(call, 404, 404, "결제 정보를 찾을 수 없습니다.");
    }

    /**
     * paymentPks (the numbers the app holds, comma-separated), userId, v. Answers the user's active
     * payments and the user's payments the app holds, so changes to those reach it too; each comes
     * with its course, containers and lectures.
     */
    private static Object synchronizedPayments(BackendStub stub, BackendStub.Call call) throws Exception {
        JsonObject data = data(stub);
        String userId = call.param("userId");
        String paymentPks = call.param("paymentPks");
        List<String> held = paymentPks == null || paymentPks.isEmpty() ? new ArrayList<>() : Arrays.asList(paymentPks.split(","));

        JsonArray result = new JsonArray();
        for (JsonElement element : stub.data().getAsJsonArray("payments")) {
            JsonObject payment = element.getAsJsonObject();
            if (userId == null || !userId.equals(payment.get("userid").getAsString())) continue;
            if (!BackendStub.isActive(payment) && !held.contains(payment.get("no").getAsString())) continue;

            JsonObject answer = payment.deepCopy();
            String typedPk = payment.get("typedPk").getAsString();
            JsonObject course = findCourse(data, typedPk);
            if (course != null && typedPk.startsWith("rc")) answer.add("regularCourse", course.deepCopy());
            if (course != null && typedPk.startsWith("mc")) answer.add("miniCourse", course.deepCopy());
            result.add(answer);
        }
        return encrypted(call, result);
    }

    /** The revisions after lastExecutedRevision up to toRevision, oldest first (plain JSON). */
    private static Object revisions(JsonObject data, BackendStub.Call call) {
        int last = Integer.parseInt(call.param("lastExecutedRevision"));
        int to = Integer.parseInt(call.param("toRevision"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement revision : data.getAsJsonArray("dbStructureRevisions")) {
            int number = revision.getAsJsonObject().get("revision").getAsInt();
            if (number > last && number <= to) found.add(revision.getAsJsonObject());
        }
        found.sort((a, b) -> Integer.compare(a.get("revision").getAsInt(), b.get("revision").getAsInt()));
        JsonArray result = new JsonArray();
        found.forEach(result::add);
        return result;
    }

    private static JsonObject findCourse(JsonObject data, String typedPk) {
        if (typedPk == null || typedPk.length() < 3) return null;
        String type;
        switch (typedPk.substring(0, 2)) {
            case "rc": type = "regularCourses"; break;
            case "mc": type = "miniCourses"; break;
            case "sc": type = "specialCourses"; break;
            default: return null;
        }
        for (JsonElement course : data.getAsJsonArray(type)) {
            if (course.getAsJsonObject().get("no").getAsString().equals(typedPk.substring(2))) return course.getAsJsonObject();
        }
        return null;
    }

    private static List<JsonObject> lectures(JsonObject course) {
        List<JsonObject> lectures = new ArrayList<>();
        for (JsonElement container : course.getAsJsonArray("lectureContainers")) {
            for (JsonElement lecture : container.getAsJsonObject().getAsJsonArray("lectures")) lectures.add(lecture.getAsJsonObject());
        }
        return lectures;
    }

    private static String refuseDevice(BackendStub.Call call) throws Exception {
        return refuse(call, 403, 92, "등록되지 않은 기기입니다. 기기를 초기화한 후 다시 시도해주세요.");
    }

    private static String refuse(BackendStub.Call call, int status, int retCode, String errorMsg) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("retCode", retCode);
        body.addProperty("errorMsg", errorMsg);
        call.status = status;
        return encrypted(call, body);
    }

    private static String encrypted(BackendStub.Call call, JsonElement body) throws Exception {
        call.contentType = "text/plain; charset=utf-8";
        return new AESCryptor().encrypt(body.toString());
    }
}
