/*
 * Declares the app's Koin dependency graph as four modules and exposes them as one list for
 * startup code to load. Each module lambda registers definitions under the root scope, keyed by
 * type with no qualifier. Each provider object builds one type and fetches its own dependencies
 * from the scope at resolution time. Because of that, definitions can refer across modules in any
 * order, provided all four modules are loaded before the first get. All types are singletons
 * except CameraViewModel, which is created anew on every request.
 */
package com.syviza.teleport.di;

import android.renderscript.RenderScript;

import com.syviza.teleport.ads.AATKitStore;
import com.syviza.teleport.ads.AdScheduler;
import com.syviza.teleport.presentation.ui.camera.CameraViewModel;
import com.syviza.teleport.recolor.HairSkinProcessor;
import com.syviza.teleport.screen.PersonSegmenter;
import com.syviza.teleport.state.SuspendGate;

import org.koin.core.definition.BeanDefinition;
import org.koin.core.definition.BeanDefinitionKt;
import org.koin.core.definition.Kind;
import org.koin.core.instance.FactoryInstanceFactory;
import org.koin.core.instance.SingleInstanceFactory;
import org.koin.core.module.Module;
import org.koin.core.parameter.ParametersHolder;
import org.koin.core.qualifier.StringQualifier;
import org.koin.core.registry.ScopeRegistry;
import org.koin.core.scope.Scope;
import org.koin.dsl.ModuleKt;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

/**
 * Registering AppModules has no effect until getModules() is passed to Koin, for example through a
 * modules(...) call at startup.
 */
public final class AppModules {
    /**
     * Passing false sets createdAtStart on the module, so every eager-instance branch below is
     * skipped and singletons are built on first resolution. The declaration lambda runs once,
     * here, during class initialization.
     */
    private static final Module coreModule = ModuleKt.module(false, CoreModule.INSTANCE);
    private static final Module renderModule = ModuleKt.module(false, RenderModule.INSTANCE);
    private static final Module cameraModule = ModuleKt.module(false, CameraModule.INSTANCE);
    private static final Module serviceModule = ModuleKt.module(false, ServiceModule.INSTANCE);
    /**
     * Assigned in the static block rather than inline; it depends on the four fields above being
     * initialized first.
     */
    private static final List<Module> modules;

    /**
     * Returns the same list instance on every call, built once when the class is initialized.
     */
    public static final List<Module> getModules() {
        return modules;
    }

    static {
        // Static initializers run in textual order, so all four module fields are already non-null
        // here. The list order is core, render, camera, service, and lookups are lazy, so this
        // order does not affect resolution.
        modules = CollectionsKt.listOf(new Module[]{coreModule, renderModule, cameraModule, serviceModule});
    }

    /**
     * Builds AATKitStore from the application and the SuspendGate defined in
     * ServiceModule. ServiceModule must therefore be loaded wherever AATKitStore is resolved.
     */
    static final class AATKitStoreProvider extends Lambda<AATKitStore> implements Function2<Scope, ParametersHolder, AATKitStore> {
        public static final AATKitStoreProvider INSTANCE = new AATKitStoreProvider();

        AATKitStoreProvider() {
            // The value 2 is the arity Kotlin's Lambda base expects for a Function2 of (Scope,
            // ParametersHolder).
            super(2);
        }

        @Override
        public final AATKitStore invoke(Scope scope, ParametersHolder it) {
            // Requires Koin to have been started with an Android application registered. The
            // SuspendGate lookup uses the same null qualifier it was registered with, so it finds
            // the singleton from ServiceModule.
            return new AATKitStore(org.koin.android.ext.koin.ModuleExtKt.androidApplication(scope),
                    (SuspendGate) scope.get(Reflection.getOrCreateKotlinClass(SuspendGate.class), null, null));
        }
    }

    /**
     * Registers AATKitStore and AdScheduler as root-scope singletons.
     */
    static final class CoreModule extends Lambda implements Function1 {
        public static final CoreModule INSTANCE = new CoreModule();

        CoreModule() {
            super(1);
        }

        public final void invoke(Module module) {
            Kind kind = Kind.Singleton;
            ScopeRegistry.Companion scopeRegistry = ScopeRegistry.Companion;
            StringQualifier scopeQualifier = scopeRegistry.getRootScopeQualifier();
            List secondaryTypes = CollectionsKt.emptyList();
            // Binds no qualifier, no secondary types, and AATKitStoreProvider as the constructor
            // callback, so only a request for exactly AATKitStore matches it.
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(AATKitStore.class), null, AATKitStoreProvider.INSTANCE, kind,
                    secondaryTypes);
            // The key combines the type, the null qualifier and the root scope qualifier, which is
            // what scope.get(AATKitStore class, null, null) looks up.
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            // SingleInstanceFactory calls the provider on the first get and returns that same
            // cached object on every later get.
            SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);
            // With override disallowed, registering a second definition under the same key in this
            // module throws instead of replacing the first.
            module.saveMapping(mappingKey, factory, false);
            if (module.getCreatedAtStart()) {
                module.getEagerInstances().add(factory);
            }

            // The local variables are reused for the second definition; each one gets a fresh
            // qualifier, list, definition and factory, so nothing is shared with the AATKitStore
            // entry.
            scopeQualifier = scopeRegistry.getRootScopeQualifier();
            secondaryTypes = CollectionsKt.emptyList();
            definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(AdScheduler.class), null, AdSchedulerProvider.INSTANCE, kind,
                    secondaryTypes);
            mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory schedulerFactory = new SingleInstanceFactory<>(definition);
            module.saveMapping(mappingKey, schedulerFactory, false);
            if (module.getCreatedAtStart()) {
                module.getEagerInstances().add(schedulerFactory);
            }
        }

        /**
         * Generic entry point. It casts the argument to the module type, so any other type throws
         * ClassCastException. It always returns Unit.INSTANCE.
         */
        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * Builds AdScheduler around the shared AATKitStore.
     */
    static final class AdSchedulerProvider extends Lambda<AdScheduler> implements Function2<Scope, ParametersHolder, AdScheduler> {
        public static final AdSchedulerProvider INSTANCE = new AdSchedulerProvider();

        AdSchedulerProvider() {
            super(2);
        }

        @Override
        public final AdScheduler invoke(Scope scope, ParametersHolder it) {
            // Resolving AdScheduler first triggers a chain: AATKitStore is built, which in turn
            // builds SuspendGate. All three are then cached, so a later AATKitStore request
            // returns the instance held by this scheduler.
            return new AdScheduler((AATKitStore) scope.get(Reflection.getOrCreateKotlinClass(AATKitStore.class), null, null));
        }
    }

    /**
     * The only module using the Factory kind and the FactoryInstanceFactory factory type. Unlike the others, it
     * never adds its factory to the module's list, even when the flag is set.
     */
    static final class CameraModule extends Lambda implements Function1 {
        public static final CameraModule INSTANCE = new CameraModule();

        CameraModule() {
            super(1);
        }

        /**
         * Registers CameraViewModel under the root scope with no qualifier.
         */
        public final void invoke(Module module) {
            StringQualifier scopeQualifier = ScopeRegistry.Companion.getRootScopeQualifier();
            Kind kind = Kind.Factory;
            List secondaryTypes = CollectionsKt.emptyList();
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(CameraViewModel.class), null, CameraViewModelProvider.INSTANCE,
                    kind, secondaryTypes);
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeQualifier);
            // FactoryInstanceFactory calls the provider on every get, so two requests yield two
            // distinct CameraViewModel objects.
            FactoryInstanceFactory factory = new FactoryInstanceFactory<>(definition);
            module.saveMapping(mappingKey, factory, false);
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * Wires each new CameraViewModel to the shared singletons and the Android context.
     */
    static final class CameraViewModelProvider extends Lambda<CameraViewModel> implements Function2<Scope, ParametersHolder, CameraViewModel> {
        public static final CameraViewModelProvider INSTANCE = new CameraViewModelProvider();

        CameraViewModelProvider() {
            super(2);
        }

        @Override
        public final CameraViewModel invoke(Scope scope, ParametersHolder it) {
            // Trace of a first request: the factory runs this provider, AATKitStore is built along
            // with SuspendGate, PersonSegmenter is built from the context, and the view model is
            // constructed. A second request repeats only the view model construction, because both
            // dependencies come back from their singleton caches.
            return new CameraViewModel((AATKitStore) scope.get(Reflection.getOrCreateKotlinClass(AATKitStore.class), null, null),
                    (PersonSegmenter) scope.get(Reflection.getOrCreateKotlinClass(PersonSegmenter.class), null, null),
                    org.koin.android.ext.koin.ModuleExtKt.androidContext(scope));
        }
    }

    /**
     * Registers SuspendGate as a root-scope singleton. AATKitStore depends on it, and through
     * AATKitStore so do AdScheduler and CameraViewModel.
     */
    static final class ServiceModule extends Lambda implements Function1 {
        public static final ServiceModule INSTANCE = new ServiceModule();

        ServiceModule() {
            super(1);
        }

        public final void invoke(Module module) {
            Kind kind = Kind.Singleton;
            ScopeRegistry.Companion scopeRegistry = ScopeRegistry.Companion;
            StringQualifier scopeQualifier = scopeRegistry.getRootScopeQualifier();
            List secondaryTypes = CollectionsKt.emptyList();
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(SuspendGate.class), null, SuspendGateProvider.INSTANCE, kind,
                    secondaryTypes);
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);
            module.saveMapping(mappingKey, factory, false);
            if (module.getCreatedAtStart()) {
                module.getEagerInstances().add(factory);
            }
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    static final class SuspendGateProvider extends Lambda<SuspendGate> implements Function2<Scope, ParametersHolder, SuspendGate> {
        public static final SuspendGateProvider INSTANCE = new SuspendGateProvider();

        SuspendGateProvider() {
            super(2);
        }

        @Override
        public final SuspendGate invoke(Scope scope, ParametersHolder it) {
            // Has no dependencies, so it ends every resolution chain that passes through
            // AATKitStore.
            return new SuspendGate();
        }
    }

    /**
     * Registers RenderScript, HairSkinProcessor and PersonSegmenter as root-scope singletons.
     * HairSkinProcessor is registered after RenderScript here, but it resolves RenderScript only
     * when it is built, so registration order within the module does not matter.
     */
    static final class RenderModule extends Lambda implements Function1 {
        public static final RenderModule INSTANCE = new RenderModule();

        RenderModule() {
            super(1);
        }

        public final void invoke(Module module) {
            Kind kind = Kind.Singleton;
            ScopeRegistry.Companion scopeRegistry = ScopeRegistry.Companion;
            StringQualifier scopeQualifier = scopeRegistry.getRootScopeQualifier();
            List secondaryTypes = CollectionsKt.emptyList();
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(RenderScript.class), null, RenderScriptProvider.INSTANCE,
                    kind, secondaryTypes);
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);
            module.saveMapping(mappingKey, factory, false);
            if (module.getCreatedAtStart()) {
                module.getEagerInstances().add(factory);
            }

            // The same fresh-definition pattern as above, this time for HairSkinProcessor.
            scopeQualifier = scopeRegistry.getRootScopeQualifier();
            secondaryTypes = CollectionsKt.emptyList();
            definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(HairSkinProcessor.class), null, HairSkinProcessorProvider.INSTANCE, kind,
                    secondaryTypes);
            String processorKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory processorFactory = new SingleInstanceFactory<>(definition);
            module.saveMapping(processorKey, processorFactory, false);
            if (module.getCreatedAtStart()) {
                module.getEagerInstances().add(processorFactory);
            }

            scopeQualifier = scopeRegistry.getRootScopeQualifier();
            secondaryTypes = CollectionsKt.emptyList();
            // PersonSegmenter is defined here rather than in CameraModule, so every
            // CameraViewModel receives the one cached instance.
            definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(PersonSegmenter.class), null, PersonSegmenterProvider.INSTANCE, kind,
                    secondaryTypes);
            String segmenterKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory segmenterFactory = new SingleInstanceFactory<>(definition);
            module.saveMapping(segmenterKey, segmenterFactory, false);
            if (module.getCreatedAtStart()) {
                module.getEagerInstances().add(segmenterFactory);
            }
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    static final class RenderScriptProvider extends Lambda<RenderScript> implements Function2<Scope, ParametersHolder, RenderScript> {
        public static final RenderScriptProvider INSTANCE = new RenderScriptProvider();

        RenderScriptProvider() {
            super(2);
        }

        @Override
        public final RenderScript invoke(Scope scope, ParametersHolder it) {
            // Called once, because the definition is a singleton, and it needs the Android context
            // registered in Koin. The resulting RenderScript object is the one handed to
            // HairSkinProcessor.
            return RenderScript.create(org.koin.android.ext.koin.ModuleExtKt.androidContext(scope));
        }
    }

    static final class HairSkinProcessorProvider extends Lambda<HairSkinProcessor> implements Function2<Scope, ParametersHolder, HairSkinProcessor> {
        public static final HairSkinProcessorProvider INSTANCE = new HairSkinProcessorProvider();

        HairSkinProcessorProvider() {
            super(2);
        }

        @Override
        public final HairSkinProcessor invoke(Scope scope, ParametersHolder it) {
            // Resolving HairSkinProcessor first builds or reuses the RenderScript singleton, then
            // wraps it.
            return new HairSkinProcessor((RenderScript) scope.get(Reflection.getOrCreateKotlinClass(RenderScript.class), null, null));
        }
    }

    static final class PersonSegmenterProvider extends Lambda<PersonSegmenter> implements Function2<Scope, ParametersHolder, PersonSegmenter> {
        public static final PersonSegmenterProvider INSTANCE = new PersonSegmenterProvider();

        PersonSegmenterProvider() {
            super(2);
        }

        @Override
        public final PersonSegmenter invoke(Scope scope, ParametersHolder it) {
            // Depends only on the Android context, so it can be built without any other definition
            // from these modules.
            return new PersonSegmenter(org.koin.android.ext.koin.ModuleExtKt.androidContext(scope));
        }
    }
}
