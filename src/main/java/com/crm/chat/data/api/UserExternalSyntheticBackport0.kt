package com.crm.chat.data.api

/* synthetic */ class UserExternalSyntheticBackport0
