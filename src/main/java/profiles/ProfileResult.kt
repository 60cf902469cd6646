/*
 * Defines typed holders: ProfileResult mirrors ParamBundle's seven slots with concrete types, and
 * ProfileEntry pairs an entry source with app settings.
 */
package profiles

import repo.Repository
import settings.AppSettings
import sources.EntrySource

class ProfileResult(
    val firstRepository: Repository,
    val secondRepository: Repository,
    val thirdRepository: Repository,
    val fourthRepository: Repository,
    val firstSettings: ProfileSettings,
    val secondSettings: ProfileSettings,
    val appSettings: AppSettings
)

class ProfileEntry(val source: EntrySource, val settings: AppSettings)

class ProfileSettings
