package com.solravia.messenger.ui.screen.members
