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

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

public final class AppModules {
    /**
     * Each field holds the module built from the lambda passed to it, whatever its name says:
     * coreModule holds CoreModule, cameraModule holds RenderModule, serviceModule holds
     * CameraModule, and renderModule holds ServiceModule.
     */
    private static final Module coreModule = ModuleKt.module(false, CoreModule.INSTANCE);
    private static final Module cameraModule = ModuleKt.module(false, RenderModule.INSTANCE);
    private static final Module serviceModule = ModuleKt.module(false, CameraModule.INSTANCE);
    private static final Module renderModule = ModuleKt.module(false, ServiceModule.INSTANCE);
    private static final List<Module> modules;

    public static final List<Module> getModules() {
        return modules;
    }

    static {
        // All four modules are listed together because their definitions depend on one another.
        // CameraViewModel needs AATKitStore from CoreModule and PersonSegmenter from RenderModule.
        // AATKitStore needs SuspendGate from ServiceModule.
        modules = CollectionsKt.listOf(new Module[]{coreModule, cameraModule, serviceModule, renderModule});
    }

    /**
     * Builds AATKitStore from the first accessor's result and the SuspendGate defined in
     * ServiceModule. ServiceModule must therefore be loaded wherever AATKitStore is resolved.
     */
    static final class RepositoryProvider extends Lambda<AATKitStore> implements Function2<Scope, ParametersHolder, AATKitStore> {
        public static final RepositoryProvider INSTANCE = new RepositoryProvider();

        RepositoryProvider() {
            super(2);
        }

        @Override
        public final AATKitStore invoke(Scope $this$single, ParametersHolder it) {
            return new AATKitStore(org.koin.android.ext.koin.ModuleExtKt.androidApplication($this$single),
                    (SuspendGate) $this$single.get(Reflection.getOrCreateKotlinClass(SuspendGate.class), null, null));
        }
    }

    /**
     * Registers AATKitStore and AdScheduler with the Singleton kind. Each uses the default scope
     * qualifier and no secondary types.
     */
    static final class CoreModule extends Lambda implements Function1 {
        public static final CoreModule INSTANCE = new CoreModule();

        CoreModule() {
            super(1);
        }

        public final void invoke(Module $this$module) {
            RepositoryProvider repositoryProvider = RepositoryProvider.INSTANCE;
            Kind kind = Kind.Singleton;
            ScopeRegistry.Companion scopeRegistry = ScopeRegistry.Companion;
            StringQualifier scopeQualifier = scopeRegistry.getRootScopeQualifier();
            List secondaryTypes = CollectionsKt.emptyList();
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(AATKitStore.class), null, repositoryProvider, kind,
                    secondaryTypes);
            // The mapping key is derived from the definition's type and the scope qualifier. A
            // second definition for the same type in the same scope yields the same key.
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);
            $this$module.saveMapping(mappingKey, factory, false);
            // The factory is added to the module's list only when this flag is set. Registration
            // under the mapping key happens either way.
            if ($this$module.getCreatedAtStart()) {
                $this$module.getEagerInstances().add(factory);
            }

            new Pair<>($this$module, factory);
            UseCaseProvider useCaseProvider = UseCaseProvider.INSTANCE;
            scopeQualifier = scopeRegistry.getRootScopeQualifier();
            secondaryTypes = CollectionsKt.emptyList();
            definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(AdScheduler.class), null, useCaseProvider, kind,
                    secondaryTypes);
            mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory schedulerFactory = new SingleInstanceFactory<>(definition);
            $this$module.saveMapping(mappingKey, schedulerFactory, false);
            if ($this$module.getCreatedAtStart()) {
                $this$module.getEagerInstances().add(schedulerFactory);
            }

            new Pair<>($this$module, schedulerFactory);
        }

        /**
         * Generic entry point. It casts the argument to the module type, so any other type throws
         * ClassCastException. It always returns w.a.
         */
        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * AdScheduler depends only on AATKitStore, so resolving it also resolves SuspendGate through
     * that chain.
     */
    static final class UseCaseProvider extends Lambda<AdScheduler> implements Function2<Scope, ParametersHolder, AdScheduler> {
        public static final UseCaseProvider INSTANCE = new UseCaseProvider();

        UseCaseProvider() {
            super(2);
        }

        @Override
        public final AdScheduler invoke(Scope $this$single, ParametersHolder it) {
            return new AdScheduler((AATKitStore) $this$single.get(Reflection.getOrCreateKotlinClass(AATKitStore.class), null, null));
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

        public final void invoke(Module $this$module) {
            CameraViewModelProvider viewModelProvider = CameraViewModelProvider.INSTANCE;
            StringQualifier scopeQualifier = ScopeRegistry.Companion.getRootScopeQualifier();
            Kind kind = Kind.Factory;
            List secondaryTypes = CollectionsKt.emptyList();
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(CameraViewModel.class), null, viewModelProvider,
                    kind, secondaryTypes);
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeQualifier);
            FactoryInstanceFactory factory = new FactoryInstanceFactory<>(definition);
            $this$module.saveMapping(mappingKey, factory, false);
            new Pair<>($this$module, factory);
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * CameraViewModel takes definitions from two other modules. Its third argument comes from the
     * same accessor that feeds RenderScript.create and PersonSegmenter.
     */
    static final class CameraViewModelProvider extends Lambda<CameraViewModel> implements Function2<Scope, ParametersHolder, CameraViewModel> {
        public static final CameraViewModelProvider INSTANCE = new CameraViewModelProvider();

        CameraViewModelProvider() {
            super(2);
        }

        @Override
        public final CameraViewModel invoke(Scope $this$viewModel, ParametersHolder it) {
            return new CameraViewModel((AATKitStore) $this$viewModel.get(Reflection.getOrCreateKotlinClass(AATKitStore.class), null, null),
                    (PersonSegmenter) $this$viewModel.get(Reflection.getOrCreateKotlinClass(PersonSegmenter.class), null, null),
                    org.koin.android.ext.koin.ModuleExtKt.androidContext($this$viewModel));
        }
    }

    /**
     * Holds only SuspendGate, which everything in CoreModule depends on.
     */
    static final class ServiceModule extends Lambda implements Function1 {
        public static final ServiceModule INSTANCE = new ServiceModule();

        ServiceModule() {
            super(1);
        }

        public final void invoke(Module $this$module) {
            LocalStoreProvider localStoreProvider = LocalStoreProvider.INSTANCE;
            Kind kind = Kind.Singleton;
            ScopeRegistry.Companion scopeRegistry = ScopeRegistry.Companion;
            StringQualifier scopeQualifier = scopeRegistry.getRootScopeQualifier();
            List secondaryTypes = CollectionsKt.emptyList();
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(SuspendGate.class), null, localStoreProvider, kind,
                    secondaryTypes);
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);
            $this$module.saveMapping(mappingKey, factory, false);
            if ($this$module.getCreatedAtStart()) {
                $this$module.getEagerInstances().add(factory);
            }

            new Pair<>($this$module, factory);
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * SuspendGate is built with no dependencies and is the root of the AATKitStore chain.
     */
    static final class LocalStoreProvider extends Lambda<SuspendGate> implements Function2<Scope, ParametersHolder, SuspendGate> {
        public static final LocalStoreProvider INSTANCE = new LocalStoreProvider();

        LocalStoreProvider() {
            super(2);
        }

        @Override
        public final SuspendGate invoke(Scope $this$single, ParametersHolder it) {
            return new SuspendGate();
        }
    }

    static final class RenderModule extends Lambda implements Function1 {
        public static final RenderModule INSTANCE = new RenderModule();

        RenderModule() {
            super(1);
        }

        /**
         * The three definitions form a chain: RenderScript first, then HairSkinProcessor, which
         * consumes it. PersonSegmenter is registered alongside them but does not use the
         * RenderScript definition.
         */
        public final void invoke(Module $this$module) {
            RenderScriptProvider renderScriptProvider = RenderScriptProvider.INSTANCE;
            Kind kind = Kind.Singleton;
            ScopeRegistry.Companion scopeRegistry = ScopeRegistry.Companion;
            StringQualifier scopeQualifier = scopeRegistry.getRootScopeQualifier();
            List secondaryTypes = CollectionsKt.emptyList();
            BeanDefinition definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(RenderScript.class), null, renderScriptProvider,
                    kind, secondaryTypes);
            String mappingKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory factory = new SingleInstanceFactory<>(definition);
            $this$module.saveMapping(mappingKey, factory, false);
            if ($this$module.getCreatedAtStart()) {
                $this$module.getEagerInstances().add(factory);
            }

            new Pair<>($this$module, factory);
            ScriptRendererProvider scriptRendererProvider = ScriptRendererProvider.INSTANCE;
            scopeQualifier = scopeRegistry.getRootScopeQualifier();
            secondaryTypes = CollectionsKt.emptyList();
            definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(HairSkinProcessor.class), null, scriptRendererProvider, kind,
                    secondaryTypes);
            String processorKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory processorFactory = new SingleInstanceFactory<>(definition);
            $this$module.saveMapping(processorKey, processorFactory, false);
            if ($this$module.getCreatedAtStart()) {
                $this$module.getEagerInstances().add(processorFactory);
            }

            new Pair<>($this$module, processorFactory);
            ProcessorProvider processorProvider = ProcessorProvider.INSTANCE;
            scopeQualifier = scopeRegistry.getRootScopeQualifier();
            secondaryTypes = CollectionsKt.emptyList();
            definition = new BeanDefinition<>(scopeQualifier, Reflection.getOrCreateKotlinClass(PersonSegmenter.class), null, processorProvider, kind,
                    secondaryTypes);
            String segmenterKey = BeanDefinitionKt.indexKey(definition.getPrimaryType(), null, scopeRegistry.getRootScopeQualifier());
            SingleInstanceFactory segmenterFactory = new SingleInstanceFactory<>(definition);
            $this$module.saveMapping(segmenterKey, segmenterFactory, false);
            if ($this$module.getCreatedAtStart()) {
                $this$module.getEagerInstances().add(segmenterFactory);
            }

            new Pair<>($this$module, segmenterFactory);
        }

        @Override
        public Object invoke(Object arg) {
            this.invoke((Module) arg);
            return Unit.INSTANCE;
        }
    }

    /**
     * RenderScript.create requires an Android Context, so this accessor must return one.
     */
    static final class RenderScriptProvider extends Lambda<RenderScript> implements Function2<Scope, ParametersHolder, RenderScript> {
        public static final RenderScriptProvider INSTANCE = new RenderScriptProvider();

        RenderScriptProvider() {
            super(2);
        }

        @Override
        public final RenderScript invoke(Scope $this$single, ParametersHolder it) {
            return RenderScript.create(org.koin.android.ext.koin.ModuleExtKt.androidContext($this$single));
        }
    }

    /**
     * HairSkinProcessor takes the RenderScript resolved from the container rather than calling
     * create itself. Changing RenderScript's kind therefore changes what this processor receives.
     */
    static final class ScriptRendererProvider extends Lambda<HairSkinProcessor> implements Function2<Scope, ParametersHolder, HairSkinProcessor> {
        public static final ScriptRendererProvider INSTANCE = new ScriptRendererProvider();

        ScriptRendererProvider() {
            super(2);
        }

        @Override
        public final HairSkinProcessor invoke(Scope $this$single, ParametersHolder it) {
            return new HairSkinProcessor((RenderScript) $this$single.get(Reflection.getOrCreateKotlinClass(RenderScript.class), null, null));
        }
    }

    /**
     * PersonSegmenter is built from the same accessor result as RenderScript, not from the
     * RenderScript instance.
     */
    static final class ProcessorProvider extends Lambda<PersonSegmenter> implements Function2<Scope, ParametersHolder, PersonSegmenter> {
        public static final ProcessorProvider INSTANCE = new ProcessorProvider();

        ProcessorProvider() {
            super(2);
        }

        @Override
        public final PersonSegmenter invoke(Scope $this$single, ParametersHolder it) {
            return new PersonSegmenter(org.koin.android.ext.koin.ModuleExtKt.androidContext($this$single));
        }
    }
}
