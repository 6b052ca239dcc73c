/*
 * Receives an action's result, identified by its task class name, with an optional bundle.
 */
package com.nornera.android.location;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

interface ResultListener
{

    void onAction(@NonNull String taskClass, @Nullable Bundle result);

}
