/*
 * Names a few public storage directories as parcelable values that hold only a directory name
 * string. The Environment-backed constants reuse the platform's directory names, while DOCUMENTS
 * is built from a literal name through the EnvironmentDirApi19 subclass, which adds no behaviour
 * of its own.
 */
package ly.img.android.pesdk.backend.model.constant;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("WeakerAccess")
@SuppressLint("unused")
public class Directory {
    public static final EnvironmentDir DCIM = new EnvironmentDir(Environment.DIRECTORY_DCIM);
    public static final EnvironmentDir DOWNLOADS = new EnvironmentDir(Environment.DIRECTORY_DOWNLOADS);
    public static final EnvironmentDir PICTURES = new EnvironmentDir(Environment.DIRECTORY_PICTURES);
    public static final EnvironmentDirApi19 DOCUMENTS = new EnvironmentDirApi19("Documents");

    public static class EnvironmentDir implements Parcelable {
        public final String dir;

        /**
         * This constructor is package-private, so code outside this package gets instances only
         * from the constants above or from a parcel.
         */
        EnvironmentDir(String dir) {
            this.dir = dir;
        }

        /**
         * Reads back the one string that writeToParcel writes. If fields are added, the read order
         * must match the write order.
         */
        protected EnvironmentDir(Parcel in) {
            dir = in.readString();
        }

        public static final Creator<EnvironmentDir> CREATOR = new Creator<EnvironmentDir>() {
            @Override
            public EnvironmentDir createFromParcel(Parcel in) {
                return new EnvironmentDir(in);
            }

            @Override
            public EnvironmentDir[] newArray(int size) {
                return new EnvironmentDir[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(dir);
        }

    }

    public static class EnvironmentDirApi19 extends EnvironmentDir {
        EnvironmentDirApi19(String dir) {
            super(dir);
        }
    }
}
