/*
 * Abstract base for course kinds, whose subclasses supply the lecture containers, title, teacher
 * and cover image. The concrete methods walk getLectureContainers to find a lecture by id or to
 * count lectures. The static helpers turn a typed key such as "rc12" into the course class and the
 * numeric id.
 */
package com.dorlero.android.lib.template.ingang.domain.entity;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.dorlero.android.lib.template.domain.entity.Product;
import com.dorlero.android.lib.template.downloader.Downloadable;
import com.dorlero.android.lib.template.ingang.R;

import java.util.List;

/**
 *
 * 강좌
 */
public abstract class Course extends Product implements Downloadable {

    private final static String TAG = "Course";

    public abstract String getCoverImageUrl();

    public abstract Uri getCoverImageUri(final Context context);

    public Uri getCoverImageWebUri(final Context context) {
        // Concatenates the domain string resource directly with getCoverImageUrl; no separator is
        // inserted between them.
        return Uri.parse(context.getString(R.string.domain) + getCoverImageUrl());
    }

    public abstract String getTypedPk();

    public abstract List<LectureContainer> getLectureContainers();

    public abstract void setLectureContainers(final List<LectureContainer> lectureContainers);

    public abstract long getNo();

    public abstract void setNo(final long no);

    public abstract String getTeacher();

    public abstract String getTeacherId();

    public abstract String getTitle();

    public abstract void setTitle(final String title);

    public abstract CoursePayment getTransientCoursePayment();

    public Lecture getLecture(final long lectureId) {
        // Containers are searched in list order and the first match wins; null means no container
        // holds the id.
        for (final LectureContainer lectureContainer : getLectureContainers()) {
            Log.e(TAG, "getLecture()::lectureContainer=" + lectureContainer.getTypedPk());
            final Lecture lecture = lectureContainer.getByLectureId(lectureId);
            if (lecture != null) {
                return lecture;
            }
        }
        return null;
    }

    /**
     * Example: one container with three lectures, one of them a week title, gives 3 when
     * includeWeekTitle is true and 2 when it is false.
     */
    public int countLectureQuantity(final boolean includeWeekTitle) {
        int count = 0;
        for (final LectureContainer lectureContainer : getLectureContainers()) {
            if (includeWeekTitle) {
                count += lectureContainer.getLectures().size();
            } else {
                for (final Lecture lecture : lectureContainer.getLectures()) {
                    if (!lecture.isWeekTitle()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    public static Class<? extends Course> getCourseType(final String typedPk) {
        if (typedPk == null) {
            return null;
        }
        // Matching is by prefix only, so "mc7" gives MiniCourse.class and any other prefix gives
        // null.
        if (typedPk.startsWith("rc")) {
            return RegularCourse.class;
        } else if (typedPk.startsWith("mc")) {
            return MiniCourse.class;
        } else if (typedPk.startsWith("sc")) {
            return SpecialCourse.class;
        }
        return null;
    }

    public static Long getEntityId(final String typedPk) {
        // Removes every rc, mc or sc and parses the rest, so "sc42" gives 42; a null key throws
        // NullPointerException and a non-numeric remainder throws NumberFormatException.
        return Long.parseLong(typedPk.replaceAll("rc|mc|sc", ""));
    }
}
