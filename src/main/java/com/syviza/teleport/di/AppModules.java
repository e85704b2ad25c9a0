package com.syviza.teleport.di;

import android.renderscript.RenderScript;

import com.syviza.teleport.ads.AATKitStore;
import com.syviza.teleport.ads.AdScheduler;
import com.syviza.teleport.presentation.ui.camera.CameraViewModel;
import com.syviza.teleport.processing.HairSkinProcessor;
import com.syviza.teleport.screen.PersonSegmenter;
import com.syviza.teleport.sync.SuspendGate;

import i.a.b.e.b_2;
import i.a.b.e.d_2;
import i.a.b.k.c_2;

import java.util.List;

import kotlin.c0.c.l;
import kotlin.c0.d.p;
import kotlin.c0.d.z;
import kotlin.o;
import kotlin.w;
import kotlin.y.n;

public final class AppModules {
    /**
     * Each field holds the module built from the lambda passed to it, whatever its name says:
     * coreModule holds CoreModule, cameraModule holds RenderModule, serviceModule holds
     * CameraModule, and renderModule holds ServiceModule.
     */
    private static final i.a.b.h.a coreModule = i.a.c.b_2.b(false, CoreModule.INSTANCE, 1, null);
    private static final i.a.b.h.a cameraModule = i.a.c.b_2.b(false, RenderModule.INSTANCE, 1, null);
    private static final i.a.b.h.a serviceModule = i.a.c.b_2.b(false, CameraModule.INSTANCE, 1, null);
    private static final i.a.b.h.a renderModule = i.a.c.b_2.b(false, ServiceModule.INSTANCE, 1, null);
    private static final List<i.a.b.h.a> modules;

    public static final List<i.a.b.h.a> getModules() {
        return modules;
    }

    static {
        // All four modules are listed together because their definitions depend on one another.
        // CameraViewModel needs AATKitStore from CoreModule and PersonSegmenter from RenderModule.
        // AATKitStore needs SuspendGate from ServiceModule.
        modules = n.g(new i.a.b.h.a[]{coreModule, cameraModule, serviceModule, renderModule});
    }

    /**
     * Builds AATKitStore from the first accessor's result and the SuspendGate defined in
     * ServiceModule. ServiceModule must therefore be loaded wherever AATKitStore is resolved.
     */
    static final class RepositoryProvider extends p<AATKitStore> implements kotlin.c0.c.p<i.a.b.l.a, i.a.b.i.a, AATKitStore> {
        public static final RepositoryProvider INSTANCE = new RepositoryProvider();

        RepositoryProvider() {
            super(2);
        }

        @Override
        public final AATKitStore invoke(i.a.b.l.a $this$single, i.a.b.i.a it) {
            return new AATKitStore(org.koin.android.b.b.b_2.a($this$single),
                    (SuspendGate) $this$single.c(z.b(SuspendGate.class), null, null));
        }
    }

    /**
     * Registers AATKitStore and AdScheduler with the Singleton kind. Each uses the default scope
     * qualifier and no secondary types.
     */
    static final class CoreModule extends p implements l {
        public static final CoreModule INSTANCE = new CoreModule();

        CoreModule() {
            super(1);
        }

        public final void invoke(i.a.b.h.a $this$module) {
            RepositoryProvider repositoryProvider = RepositoryProvider.INSTANCE;
            d_2 kind = d_2.Singleton;
            c_2.a scopeRegistry = c_2.a_4;
            i.a.b.j.c_2 scopeQualifier = scopeRegistry.a();
            List secondaryTypes = n.d();
            i.a.b.e.a definition = new i.a.b.e.a<>(scopeQualifier, z.b(AATKitStore.class), null, repositoryProvider, kind,
                    secondaryTypes);
            // The mapping key is derived from the definition's type and the scope qualifier. A
            // second definition for the same type in the same scope yields the same key.
            String mappingKey = b_2.a(definition.b(), null, scopeRegistry.a());
            i.a.b.f.d_2 factory = new i.a.b.f.d_2<>(definition);
            i.a.b.h.a.f($this$module, mappingKey, factory, false, 4, null);
            // The factory is added to the module's list only when this flag is set. Registration
            // under the mapping key happens either way.
            if ($this$module.a()) {
                $this$module.b().add(factory);
            }

            new o<>($this$module, factory);
            UseCaseProvider useCaseProvider = UseCaseProvider.INSTANCE;
            scopeQualifier = scopeRegistry.a();
            secondaryTypes = n.d();
            definition = new i.a.b.e.a<>(scopeQualifier, z.b(AdScheduler.class), null, useCaseProvider, kind,
                    secondaryTypes);
            mappingKey = b_2.a(definition.b(), null, scopeRegistry.a());
            i.a.b.f.d_2 schedulerFactory = new i.a.b.f.d_2<>(definition);
            i.a.b.h.a.f($this$module, mappingKey, schedulerFactory, false, 4, null);
            if ($this$module.a()) {
                $this$module.b().add(schedulerFactory);
            }

            new o<>($this$module, schedulerFactory);
        }

        /**
         * Generic entry point. It casts the argument to the module type, so any other type throws
         * ClassCastException. It always returns w.a.
         */
        @Override
        public Object invoke(Object arg) {
            this.invoke((i.a.b.h.a) arg);
            return w.a;
        }
    }

    /**
     * AdScheduler depends only on AATKitStore, so resolving it also resolves SuspendGate through
     * that chain.
     */
    static final class UseCaseProvider extends p<AdScheduler> implements kotlin.c0.c.p<i.a.b.l.a, i.a.b.i.a, AdScheduler> {
        public static final UseCaseProvider INSTANCE = new UseCaseProvider();

        UseCaseProvider() {
            super(2);
        }

        @Override
        public final AdScheduler invoke(i.a.b.l.a $this$single, i.a.b.i.a it) {
            return new AdScheduler((AATKitStore) $this$single.c(z.b(AATKitStore.class), null, null));
        }
    }

    /**
     * The only module using the Factory kind and the i.a.b.f.a factory type. Unlike the others, it
     * never adds its factory to the module's list, even when the flag is set.
     */
    static final class CameraModule extends p implements l {
        public static final CameraModule INSTANCE = new CameraModule();

        CameraModule() {
            super(1);
        }

        public final void invoke(i.a.b.h.a $this$module) {
            CameraViewModelProvider viewModelProvider = CameraViewModelProvider.INSTANCE;
            i.a.b.j.c_2 scopeQualifier = c_2.a_4.a();
            d_2 kind = d_2.Factory;
            List secondaryTypes = n.d();
            i.a.b.e.a definition = new i.a.b.e.a<>(scopeQualifier, z.b(CameraViewModel.class), null, viewModelProvider,
                    kind, secondaryTypes);
            String mappingKey = b_2.a(definition.b(), null, scopeQualifier);
            i.a.b.f.a factory = new i.a.b.f.a<>(definition);
            i.a.b.h.a.f($this$module, mappingKey, factory, false, 4, null);
            new o<>($this$module, factory);
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((i.a.b.h.a) arg);
            return w.a;
        }
    }

    /**
     * CameraViewModel takes definitions from two other modules. Its third argument comes from the
     * same accessor that feeds RenderScript.create and PersonSegmenter.
     */
    static final class CameraViewModelProvider extends p<CameraViewModel> implements kotlin.c0.c.p<i.a.b.l.a, i.a.b.i.a, CameraViewModel> {
        public static final CameraViewModelProvider INSTANCE = new CameraViewModelProvider();

        CameraViewModelProvider() {
            super(2);
        }

        @Override
        public final CameraViewModel invoke(i.a.b.l.a $this$viewModel, i.a.b.i.a it) {
            return new CameraViewModel((AATKitStore) $this$viewModel.c(z.b(AATKitStore.class), null, null),
                    (PersonSegmenter) $this$viewModel.c(z.b(PersonSegmenter.class), null, null),
                    org.koin.android.b.b.b_2.b($this$viewModel));
        }
    }

    /**
     * Holds only SuspendGate, which everything in CoreModule depends on.
     */
    static final class ServiceModule extends p implements l {
        public static final ServiceModule INSTANCE = new ServiceModule();

        ServiceModule() {
            super(1);
        }

        public final void invoke(i.a.b.h.a $this$module) {
            LocalStoreProvider localStoreProvider = LocalStoreProvider.INSTANCE;
            d_2 kind = d_2.Singleton;
            c_2.a scopeRegistry = c_2.a_4;
            i.a.b.j.c_2 scopeQualifier = scopeRegistry.a();
            List secondaryTypes = n.d();
            i.a.b.e.a definition = new i.a.b.e.a<>(scopeQualifier, z.b(SuspendGate.class), null, localStoreProvider, kind,
                    secondaryTypes);
            String mappingKey = b_2.a(definition.b(), null, scopeRegistry.a());
            i.a.b.f.d_2 factory = new i.a.b.f.d_2<>(definition);
            i.a.b.h.a.f($this$module, mappingKey, factory, false, 4, null);
            if ($this$module.a()) {
                $this$module.b().add(factory);
            }

            new o<>($this$module, factory);
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((i.a.b.h.a) arg);
            return w.a;
        }
    }

    /**
     * SuspendGate is built with no dependencies and is the root of the AATKitStore chain.
     */
    static final class LocalStoreProvider extends p<SuspendGate> implements kotlin.c0.c.p<i.a.b.l.a, i.a.b.i.a, SuspendGate> {
        public static final LocalStoreProvider INSTANCE = new LocalStoreProvider();

        LocalStoreProvider() {
            super(2);
        }

        @Override
        public final SuspendGate invoke(i.a.b.l.a $this$single, i.a.b.i.a it) {
            return new SuspendGate();
        }
    }

    static final class RenderModule extends p implements l {
        public static final RenderModule INSTANCE = new RenderModule();

        RenderModule() {
            super(1);
        }

        /**
         * The three definitions form a chain: RenderScript first, then HairSkinProcessor, which
         * consumes it. PersonSegmenter is registered alongside them but does not use the
         * RenderScript definition.
         */
        public final void invoke(i.a.b.h.a $this$module) {
            RenderScriptProvider renderScriptProvider = RenderScriptProvider.INSTANCE;
            d_2 kind = d_2.Singleton;
            c_2.a scopeRegistry = c_2.a_4;
            i.a.b.j.c_2 scopeQualifier = scopeRegistry.a();
            List secondaryTypes = n.d();
            i.a.b.e.a definition = new i.a.b.e.a<>(scopeQualifier, z.b(RenderScript.class), null, renderScriptProvider,
                    kind, secondaryTypes);
            String mappingKey = b_2.a(definition.b(), null, scopeRegistry.a());
            i.a.b.f.d_2 factory = new i.a.b.f.d_2<>(definition);
            i.a.b.h.a.f($this$module, mappingKey, factory, false, 4, null);
            if ($this$module.a()) {
                $this$module.b().add(factory);
            }

            new o<>($this$module, factory);
            ScriptRendererProvider scriptRendererProvider = ScriptRendererProvider.INSTANCE;
            scopeQualifier = scopeRegistry.a();
            secondaryTypes = n.d();
            definition = new i.a.b.e.a<>(scopeQualifier, z.b(HairSkinProcessor.class), null, scriptRendererProvider, kind,
                    secondaryTypes);
            String processorKey = b_2.a(definition.b(), null, scopeRegistry.a());
            i.a.b.f.d_2 processorFactory = new i.a.b.f.d_2<>(definition);
            i.a.b.h.a.f($this$module, processorKey, processorFactory, false, 4, null);
            if ($this$module.a()) {
                $this$module.b().add(processorFactory);
            }

            new o<>($this$module, processorFactory);
            ProcessorProvider processorProvider = ProcessorProvider.INSTANCE;
            scopeQualifier = scopeRegistry.a();
            secondaryTypes = n.d();
            definition = new i.a.b.e.a<>(scopeQualifier, z.b(PersonSegmenter.class), null, processorProvider, kind,
                    secondaryTypes);
            String segmenterKey = b_2.a(definition.b(), null, scopeRegistry.a());
            i.a.b.f.d_2 segmenterFactory = new i.a.b.f.d_2<>(definition);
            i.a.b.h.a.f($this$module, segmenterKey, segmenterFactory, false, 4, null);
            if ($this$module.a()) {
                $this$module.b().add(segmenterFactory);
            }

            new o<>($this$module, segmenterFactory);
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((i.a.b.h.a) arg);
            return w.a;
        }
    }

    /**
     * RenderScript.create requires an Android Context, so this accessor must return one.
     */
    static final class RenderScriptProvider extends p<RenderScript> implements kotlin.c0.c.p<i.a.b.l.a, i.a.b.i.a, RenderScript> {
        public static final RenderScriptProvider INSTANCE = new RenderScriptProvider();

        RenderScriptProvider() {
            super(2);
        }

        @Override
        public final RenderScript invoke(i.a.b.l.a $this$single, i.a.b.i.a it) {
            return RenderScript.create(org.koin.android.b.b.b_2.b($this$single));
        }
    }

    /**
     * HairSkinProcessor takes the RenderScript resolved from the container rather than calling
     * create itself. Changing RenderScript's kind therefore changes what this processor receives.
     */
    static final class ScriptRendererProvider extends p<HairSkinProcessor> implements kotlin.c0.c.p<i.a.b.l.a, i.a.b.i.a, HairSkinProcessor> {
        public static final ScriptRendererProvider INSTANCE = new ScriptRendererProvider();

        ScriptRendererProvider() {
            super(2);
        }

        @Override
        public final HairSkinProcessor invoke(i.a.b.l.a $this$single, i.a.b.i.a it) {
            return new HairSkinProcessor((RenderScript) $this$single.c(z.b(RenderScript.class), null, null));
        }
    }

    /**
     * PersonSegmenter is built from the same accessor result as RenderScript, not from the
     * RenderScript instance.
     */
    static final class ProcessorProvider extends p<PersonSegmenter> implements kotlin.c0.c.p<i.a.b.l.a, i.a.b.i.a, PersonSegmenter> {
        public static final ProcessorProvider INSTANCE = new ProcessorProvider();

        ProcessorProvider() {
            super(2);
        }

        @Override
        public final PersonSegmenter invoke(i.a.b.l.a $this$single, i.a.b.i.a it) {
            return new PersonSegmenter(org.koin.android.b.b.b_2.b($this$single));
        }
    }
}
