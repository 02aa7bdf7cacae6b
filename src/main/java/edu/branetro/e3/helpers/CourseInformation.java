/*
 * Serializable value holder for one course as the user sees it: ids, role, names, an on-screen
 * label and a color int. Every field is public and also exposed through plain getters and setters,
 * so both routes read and write the same state; no value is validated.
 */
package edu.branetro.e3.helpers;

import java.io.Serializable;

public class CourseInformation implements Serializable {

    /**
     * Stated explicitly so Java serialization does not derive an id from the class shape. Change
     * it when the fields change in a way older serialized data cannot match.
     */
    private static final long serialVersionUID = 2L;

    public String courseId;
    public String userRole;
    public String courseName;
    public String courseNo;
    public String displayStr;
    public int color;

    /**
     * @param courseId
     *            course ID
     * @param userRole
     *            role of the user in the course
     * @param courseName
     *            real name
     * @param courseNo
     *            real ID
     * @param displayStr
     *            show on screen
     */
    public CourseInformation(String courseId, String userRole,
                             String courseName, String courseNo, String displayStr, int color) {
        // Arguments are stored as given, so nulls pass through and color has no range check.
        this.courseId = courseId;
        this.userRole = userRole;
        this.courseName = courseName;
        this.courseNo = courseNo;
        this.displayStr = displayStr;
        this.color = color;
    }

    /**
     * empty construct method
     */
    public CourseInformation() {
        // Strings start empty rather than null, so the getters on a default instance return "" and
        // getColor returns 0.
        this.courseId = "";
        this.userRole = "";
        this.courseName = "";
        this.courseNo = "";
        this.displayStr = "";
        this.color = 0;
    }

    public int getColor() {
        return this.color;
    }

    public String getCourseId() {
        return this.courseId;
    }

    public String getCourseName() {
        return this.courseName;
    }

    public String getCourseNo() {
        return this.courseNo;
    }

    public String getDisplayStr() {
        return this.displayStr;
    }

    public String getUserRole() {
        return this.userRole;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public void setCourseNo(String courseNo) {
        this.courseNo = courseNo;
    }

    public void setDisplayStr(String displayStr) {
        this.displayStr = displayStr;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

}
