/*
 * Holds the response shapes that Gson fills from server JSON by matching public field names. Most
 * replies extend SudaResponse to share its code and message, which are compared with the Status
 * constants. CoursePOJO, CurrentCoursePOJO and Student are nested payloads instead.
 */
package cn.welnetra.sudasignin.networks;

import java.util.List;

public class SudaResponse {
    public int code;
    public String message;

    public static class Course extends SudaResponse {
        public List<CoursePOJO> courses;
    }

    public static class CurrentCourse extends SudaResponse {
        public CurrentCoursePOJO course;
    }

    public static class CurrentCoursePOJO {
        public long constId;
        public int id;
        public String name;
        public String section;
        public int classroomId;
        public String classroomName;
        public String beginTime;
        public String endTime;
        public String beginSignTime;
        public String weekName;
        public int weekCode;
        public String shortName;
        public String currentWeek;
    }

    public static class CoursePOJO {
        public int id;
        public String name;
        public String section;
        /**
         * Unlike in CurrentCoursePOJO, classroomId and weekCode are typed as String here, so
         * course lists keep them as text.
         */
        public String classroomId;
        public String classroomName;
        public String beginTime;
        public String endTime;
        public String beginSignTime;
        public String weekName;
        public String weekCode;
        public String shortName;
    }

    /**
     * Only the login reply carries accessToken and constId, the same fields AccountPOJO keeps.
     */
    public static class Login extends SudaResponse {
        public Student student;
        public String accessToken;
        public long constId;
    }

    public static class Student {
        public String className;
        public String college;
        public String sno;
        public String sname;
        public String gender;
        public String password;
        public String deviceId;
    }

    public static class Status {
        /**
         * OK marks success in code; a reply whose JSON has no code field also leaves code at 0.
         */
        public static final int OK = 0;
        public static final int FAILED_CODE = 1;
    }


    public static class SignHistory extends SudaResponse {
        public String week;
        public String created;
    }


}
