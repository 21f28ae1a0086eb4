/*
 * Wraps an AsyncTask together with its arguments, so code holding only a RetriableTask can start
 * it through execute() without knowing its parameter types.
 */
package com.talvevia.kia.ao2014.object;

import android.os.AsyncTask;

public class CallableTask<Param, Progress, Result> implements RetriableTask {

    private AsyncTask<Param, Progress, Result> task;
    private Param[] params;

    public CallableTask(AsyncTask<Param, Progress, Result> task, Param... params) {
        this.task = task;
        this.params = params;
    }

    @Override
    public void execute() {
        task.execute(params);
    }

}
