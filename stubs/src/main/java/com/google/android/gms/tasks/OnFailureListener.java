// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnFailureListener).
package com.google.android.gms.tasks;

import android.support.annotation.NonNull;

public interface OnFailureListener {

    void onFailure(@NonNull Exception e);
}
