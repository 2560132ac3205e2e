/*
 * Builds the app's Dagger component tree. Each builder module names one subcomponent in its
 * subcomponents attribute, and the component that installs that module becomes its parent.
 * SingletonC holds ActivityRetainedC and ServiceC. ActivityRetainedC holds ActivityC and
 * ViewModelC. ActivityC holds FragmentC and ViewC, and FragmentC holds ViewWithFragmentC. Parents
 * hand out child builders through the builder entry-point interfaces they implement, and each
 * child sees its ancestors' bindings.
 */
package com.solravia.messenger;

import com.solravia.messenger.di.CallModule;
import com.solravia.messenger.di.CryptoModule;
import com.solravia.messenger.di.DbModule;
import com.solravia.messenger.di.ImageLoaderModule;
import com.solravia.messenger.di.NetworkModule;
import com.solravia.messenger.notify.MessageSyncService_GeneratedInjector;
import com.solravia.messenger.ui.screen.auth.AuthViewModel_HiltModules;
import com.solravia.messenger.ui.screen.call.CallViewModel_HiltModules;
import com.solravia.messenger.ui.screen.chatdetail.ChatDetailViewModel_HiltModules;
import com.solravia.messenger.ui.screen.chats.ChatsViewModel_HiltModules;
import com.solravia.messenger.ui.screen.members.MembersViewModel_HiltModules;
import com.solravia.messenger.ui.screen.newchat.NewChatViewModel_HiltModules;
import com.solravia.messenger.ui.screen.search.SearchViewModel_HiltModules;
import com.solravia.messenger.ui.screen.settings.SettingsViewModel_HiltModules;
import com.solravia.messenger.update.UpdateViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_SavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

public final class MessengerApp_HiltComponents {
  /**
   * Private because the class only groups the nested modules and components and is never
   * instantiated.
   */
  private MessengerApp_HiltComponents() {
  }

  /**
   * Makes ActivityRetainedC a child of SingletonC, which installs this module. It binds the nested
   * Builder to the generic ActivityRetainedComponentBuilder type, which SingletonC exposes through
   * its builder entry point, so the component manager can create one without naming this class.
   */
  @dagger.Module(
      subcomponents = MessengerApp_HiltComponents.ActivityRetainedC.class
  )
  abstract interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(
        MessengerApp_HiltComponents.ActivityRetainedC.Builder builder);
  }

  /**
   * Same pattern for ServiceC: installing it in SingletonC gives a service's component every
   * singleton binding, and ServiceComponentManager reaches the builder through SingletonC's entry
   * point.
   */
  @dagger.Module(
      subcomponents = MessengerApp_HiltComponents.ServiceC.class
  )
  abstract interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(MessengerApp_HiltComponents.ServiceC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so each ActivityC sees the retained component's bindings.
   */
  @dagger.Module(
      subcomponents = MessengerApp_HiltComponents.ActivityC.class
  )
  abstract interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(MessengerApp_HiltComponents.ActivityC.Builder builder);
  }

  /**
   * Installed in ActivityRetainedC, so the ViewModelComponentBuilder binding is visible in
   * ActivityC, whose HiltViewModelFactory creator entry point reads it.
   */
  @dagger.Module(
      subcomponents = MessengerApp_HiltComponents.ViewModelC.class
  )
  abstract interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(MessengerApp_HiltComponents.ViewModelC.Builder builder);
  }

  /**
   * Installed in ActivityC, so a ViewC sees activity bindings but no fragment ones, unlike
   * ViewWithFragmentC under FragmentC.
   */
  @dagger.Module(
      subcomponents = MessengerApp_HiltComponents.ViewC.class
  )
  abstract interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(MessengerApp_HiltComponents.ViewC.Builder builder);
  }

  /**
   * Installed in ActivityC, making each FragmentC a child of its activity's component.
   */
  @dagger.Module(
      subcomponents = MessengerApp_HiltComponents.FragmentC.class
  )
  abstract interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(MessengerApp_HiltComponents.FragmentC.Builder builder);
  }

  /**
   * Installed in FragmentC, so views inside a fragment also see that fragment's bindings.
   */
  @dagger.Module(
      subcomponents = MessengerApp_HiltComponents.ViewWithFragmentC.class
  )
  abstract interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(
        MessengerApp_HiltComponents.ViewWithFragmentC.Builder builder);
  }

  @Component(
      modules = {
          ApplicationContextModule.class,
          CallModule.class,
          CryptoModule.class,
          DbModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ImageLoaderModule.class,
          MessengerApp_HiltComponents.ActivityRetainedCBuilderModule.class,
          MessengerApp_HiltComponents.ServiceCBuilderModule.class,
          NetworkModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements MessengerApp_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  /**
   * Scoped by ActivityRetainedScoped. It carries one KeyModule for each of the nine ViewModels
   * whose BindsModule sits in ViewModelC; the two lists name the same nine, and a ViewModel added
   * to one should be added to the other to keep keys and bindings in step. Modules installed here
   * are visible to ActivityC and ViewModelC below.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.KeyModule.class,
          CallViewModel_HiltModules.KeyModule.class,
          ChatDetailViewModel_HiltModules.KeyModule.class,
          ChatsViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_SavedStateHandleModule.class,
          MembersViewModel_HiltModules.KeyModule.class,
          MessengerApp_HiltComponents.ActivityCBuilderModule.class,
          MessengerApp_HiltComponents.ViewModelCBuilderModule.class,
          NewChatViewModel_HiltModules.KeyModule.class,
          SearchViewModel_HiltModules.KeyModule.class,
          SettingsViewModel_HiltModules.KeyModule.class,
          UpdateViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
    // Adds no methods; it exists so ActivityRetainedCBuilderModule can bind it to the generic
    // builder type.
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Per-activity component. MainActivity_GeneratedInjector gives it injectMainActivity, and the
   * DefaultViewModelFactories and HiltViewModelFactory entry points let the activity's ViewModel
   * factory reach bindings here and above, including the ViewModelC builder.
   */
  @Subcomponent(
      modules = {
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          MessengerApp_HiltComponents.FragmentCBuilderModule.class,
          MessengerApp_HiltComponents.ViewCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Child of ActivityC; FragmentEntryPoint gives fragments their default ViewModel factory, and it
   * hands out ViewWithFragmentC builders.
   */
  @Subcomponent(
      modules = MessengerApp_HiltComponents.ViewWithFragmentCBuilderModule.class
  )
  public abstract static class FragmentC implements FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Installs no modules and relies on ActivityC's bindings.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * A fresh one is built for each ViewModel the factory creates. The BindsModules register the
   * nine ViewModel classes so the factory can look one up by class, and
   * ViewModelFactoriesEntryPoint exposes them to HiltViewModelFactory.
   */
  @Subcomponent(
      modules = {
          AuthViewModel_HiltModules.BindsModule.class,
          CallViewModel_HiltModules.BindsModule.class,
          ChatDetailViewModel_HiltModules.BindsModule.class,
          ChatsViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          MembersViewModel_HiltModules.BindsModule.class,
          NewChatViewModel_HiltModules.BindsModule.class,
          SearchViewModel_HiltModules.BindsModule.class,
          SettingsViewModel_HiltModules.BindsModule.class,
          UpdateViewModel_HiltModules.BindsModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Installs no modules; it relies on FragmentC and ActivityC bindings.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of SingletonC; MessageSyncService_GeneratedInjector gives it the method that injects
   * MessageSyncService, which sees singleton bindings but nothing from the activity side.
   */
  @Subcomponent
  public abstract static class ServiceC implements MessageSyncService_GeneratedInjector,
      ServiceComponent,
      GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }
}
