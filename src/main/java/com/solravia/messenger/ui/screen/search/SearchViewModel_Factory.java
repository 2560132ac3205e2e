/*
 * Builds SearchViewModel instances for injection from two data access objects, one for messages
 * and one for chats. get() fetches a value from each provider on every call, the message DAO
 * first, and passes both to newInstance, so each call returns a new ViewModel. create only wraps
 * the two providers in a factory.
 */
package com.solravia.messenger.ui.screen.search;

import com.solravia.messenger.data.local.ChatDao;
import com.solravia.messenger.data.local.MessageDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<MessageDao> messageDaoProvider;

  private final Provider<ChatDao> chatDaoProvider;

  public SearchViewModel_Factory(Provider<MessageDao> messageDaoProvider,
      Provider<ChatDao> chatDaoProvider) {
    this.messageDaoProvider = messageDaoProvider;
    this.chatDaoProvider = chatDaoProvider;
  }

  @Override
  public SearchViewModel get() {
    return newInstance(messageDaoProvider.get(), chatDaoProvider.get());
  }

  public static SearchViewModel_Factory create(Provider<MessageDao> messageDaoProvider,
      Provider<ChatDao> chatDaoProvider) {
    return new SearchViewModel_Factory(messageDaoProvider, chatDaoProvider);
  }

  public static SearchViewModel newInstance(MessageDao messageDao, ChatDao chatDao) {
    return new SearchViewModel(messageDao, chatDao);
  }
}
