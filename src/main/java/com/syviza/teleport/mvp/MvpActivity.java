/*
 * Base activity that owns a presenter and a coroutine Job. The presenter is made once, on first
 * access, by the subclass's createPresenter. onCreate creates the Job and attaches this activity
 * as the presenter's view. onDestroy detaches it and cancels the Job, which cancels coroutines
 * launched in this scope on the main dispatcher.
 */
package com.syviza.teleport.mvp;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

/**
 * Base class for Activities which will use MVP pattern. It holds reference to a presenter
 * and connects it to a View.
 */
public abstract class MvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends AppCompatActivity implements MvpView, CoroutineScope
{
    private final Lazy<P> presenterLazy;
    protected Job job;


    public MvpActivity()
    {
        final class PresenterFactory extends Lambda<P> implements Function0<P>
        {
            PresenterFactory()
            {
                super(0);
            }

            @Override
            public final P invoke()
            {
                return createPresenter();
            }
        }

        // Wrapping createPresenter in lazy defers it until first use, after the subclass is
        // constructed, and caches the result.
        this.presenterLazy = LazyKt.lazy(new PresenterFactory());
    }


    protected abstract P createPresenter();

    protected final P getPresenter()
    {
        return this.presenterLazy.getValue();
    }

    @NonNull
    @Override
    public CoroutineContext getCoroutineContext()
    {
        return this.getJob().plus(Dispatchers.getMain());
    }


    protected final Job getJob()
    {
        Job job = this.job;
        if (job == null)
        {
            // Calling getJob, and so using the coroutine scope, before onCreate throws.
            Intrinsics.throwUninitializedPropertyAccessException("job");
        }

        return job;
    }

    protected final void setJob(Job job) {
        Intrinsics.checkNotNullParameter(job, "<set-?>");
        this.job = job;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setJob(JobKt.Job(null));
        // The cast is unchecked; the subclass must itself implement V.
        this.getPresenter().attachView((V) this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The presenter is detached before the job is cancelled.
        this.getPresenter().detachView();
        // Cancelling here reaches every child coroutine started in this scope.
        this.getJob().cancel(null);
    }
}
