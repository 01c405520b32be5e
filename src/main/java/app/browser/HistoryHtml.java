/*
 * Builds the whole history page as one string. escapeJsString turns each string into a quoted
 * JavaScript literal, visitsJson joins the Visit objects into an array literal through it, and
 * buildHistoryPage wraps that array in fixed markup, CSS and script. The browser then does the
 * rest of the work: it groups visits by local calendar day, draws a month grid with a count for
 * each day, and pages through one day's visits. The Java side keeps no state, and each call
 * returns a new string.
 */
package app.browser;

import java.util.List;

public abstract class HistoryHtml {
  public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

  // Quotes a value as a JavaScript string literal. Markup characters and line separators
  // are written as unicode escapes so the literal can be embedded in a script element.
  public static String escapeJsString(String value) {
    // A null value is quoted as an empty literal, so a null title or host reaches the page as an
    // empty string instead of throwing.
    if (value == null) {
      value = "";
    }
    // Sized for the text plus both quotes; each escape adds characters, and the builder grows as
    // needed.
    StringBuilder result = new StringBuilder(value.length() + 2);
    result.append('"');
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      // Characters with a short JavaScript escape use it. The quote and the backslash must be
      // escaped, or they would end the literal early or start a stray escape.
      switch (c) {
        case '"':
          result.append("\\\"");
          break;
        case '\\':
          result.append("\\\\");
          break;
        case '\b':
          result.append("\\b");
          break;
        case '\f':
          result.append("\\f");
          break;
        case '\n':
          result.append("\\n");
          break;
        case '\r':
          result.append("\\r");
          break;
        case '\t':
          result.append("\\t");
          break;
        case '<':
        case '>':
        case '&':
        case '\u2028':
        case '\u2029':
          result.append("\\u");
          result.append(HEX_DIGITS[(c >>> 12) & 0xF]);
          result.append(HEX_DIGITS[(c >>> 8) & 0xF]);
          result.append(HEX_DIGITS[(c >>> 4) & 0xF]);
          result.append(HEX_DIGITS[c & 0xF]);
          break;
        default:
          if (c < 0x20) {
            result.append("\\u");
            result.append(HEX_DIGITS[(c >>> 12) & 0xF]);
            result.append(HEX_DIGITS[(c >>> 8) & 0xF]);
            result.append(HEX_DIGITS[(c >>> 4) & 0xF]);
            result.append(HEX_DIGITS[c & 0xF]);
          } else {
            result.append(c);
          }
      }
    }
    result.append('"');
    return result.toString();
  }

  /**
   * Returns one complete page in which only the visits array changes. The markup holds a month
   * view and a single-visit view, and the script swaps between them with the hidden attribute.
   * Each day's list keeps the order it was given, and getRecentVisits supplies visits newest
   * first, so index 0 is the latest visit. Previous raises the index toward older visits and Next
   * lowers it, and each button is disabled at its end of the list. The Calendar button only
   * unhides the month view and does not redraw it.
   */
  public static String buildHistoryPage(List<Visit> visits) {
    // Visits are keyed by local date as YYYY-MM-DD, and renderMonth always draws 42 cells, six
    // weeks of seven. Example: a 30-day month whose first day is a Wednesday has getDay() 3, so
    // cells 0 to 2 give n below 1 and are disabled, cells 3 to 32 are days 1 to 30, and cells 33
    // to 41 are disabled. Only days with visits can be clicked, and counts over 99 read 99+. The
    // today highlight moves without a redraw, both from a timer set one second past the next local
    // midnight and whenever the page becomes visible again.
    return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\"" +
        " content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><meta" +
        " http-equiv=\"Content-Security-Policy\" content=\"default-src 'none';" +
        " style-src 'unsafe-inline'; script-src 'unsafe-inline'; navigate-to http:" +
        " https:\"><title>History</title><style>" +
        ":root{color-scheme:light dark;--page:#dedede;--cell:#cecece;--control:#c2c2c2;" +
        "--grid:#7a7a7a;--number:#5b5b5b;--text:#202020;--count-bg:#555;--count:#fff;" +
        "--today-bg:var(--text);--today-text:var(--page)}" +
        "@media(prefers-color-scheme:dark){:root{--page:#1b1b1b;--cell:#292929;" +
        "--control:#363636;--grid:#747474;--number:#b5b5b5;--text:#e5e5e5;" +
        "--count-bg:#626262;--count:#fff}}" +
        "*{box-sizing:border-box}html,body{width:100%;height:100%;margin:0}" +
        "body{overflow:hidden;background:var(--page);color:var(--text);" +
        "font:clamp(24px,6vw,32px) system-ui,sans-serif}" +
        "button,a{font:inherit;color:inherit}button{border:2px solid var(--grid);" +
        "border-radius:0;background:var(--control)}button:active,.selected{" +
        "background:var(--number);color:var(--page)}button:disabled{opacity:.35}" +
        ".monthView{position:relative;width:100%;height:100vh;height:100dvh;padding:.2rem;" +
        "display:grid;grid-template-rows:auto auto minmax(0,1fr);gap:2px}" +
        ".monthHeader{display:grid;grid-template-columns:minmax(3.2rem,18%) 1fr minmax(3.2rem,18%);" +
        "gap:2px;align-items:stretch}.monthHeader button{min-height:3rem;font-size:1.35em;" +
        "font-weight:700}h1{align-self:center;font-size:1.05em;line-height:1.05;text-align:center;" +
        "margin:0 .1rem}.week,.calendar{display:grid;grid-template-columns:repeat(7,minmax(0,1fr));" +
        "gap:2px}.week{min-height:1.9rem;align-items:center;text-align:center;color:var(--number);" +
        "font-size:.67em;font-weight:800}.calendar{min-height:0;grid-template-rows:repeat(6,minmax(0,1fr));" +
        "background:var(--grid)}.day{min-width:0;min-height:0;padding:.08rem;display:flex;" +
        "flex-direction:column;align-items:center;justify-content:center;gap:.08rem;line-height:1;" +
        "background:var(--cell);border:1px solid var(--grid);color:var(--number)}" +
        ".day.today,.day.today:active{background:var(--today-bg);color:var(--today-text);" +
        "border-color:var(--today-bg)}" +
        ".day:disabled{opacity:0}.number{font-size:1.08em;font-weight:600}.count{min-height:1em;" +
        "font-size:.9em;font-weight:900}.count:not(:empty){min-width:1.35em;padding:.08em .2em;" +
        "background:var(--count-bg);color:var(--count)}" +
        ".day.today .count:not(:empty){background:transparent;color:inherit}" +
        ".hasVisits{border-width:2px}.monthEmpty{position:absolute;left:.4rem;right:.4rem;" +
        "bottom:.4rem;padding:.4rem;border:2px solid var(--grid);background:var(--control);" +
        "text-align:center;font-size:.8em;pointer-events:none}.visitView{width:100%;height:100vh;" +
        "height:100dvh;padding:.3rem;display:grid;grid-template-rows:auto auto minmax(0,1fr);" +
        "gap:.3rem}.visitHeader{display:grid;grid-template-columns:auto 1fr;gap:.3rem;" +
        "align-items:stretch}.visitHeader button,.pager button{min-height:3rem;padding:.25rem .4rem;" +
        "font-weight:700}.visitDate{align-self:center;text-align:center;font-size:.82em;" +
        "font-weight:800;line-height:1.1}.pager{display:grid;grid-template-columns:1fr auto 1fr;" +
        "gap:.3rem;align-items:center}.pager span{text-align:center;font-size:.82em;font-weight:800}" +
        ".visitContent{min-height:0;overflow:auto;border-top:2px solid var(--grid);" +
        "padding:.15rem .15rem 1rem}h2{font-size:1.18em;line-height:1.15;margin:.65rem 0;" +
        "overflow-wrap:anywhere}.titleLink{text-decoration:underline}.facts{display:grid;" +
        "grid-template-columns:auto 1fr;gap:.45rem .65rem;margin:.55rem 0}" +
        ".facts b{font-size:.82em}.address{display:block;overflow-wrap:anywhere;margin-top:.75rem;" +
        "font-size:.88em}[hidden]{display:none!important}</style></head><body>" +
        "<section id=\"monthView\" class=\"monthView\"><header class=\"monthHeader\">" +
        "<button id=\"previousMonth\" aria-label=\"Previous month\">&lt;</button>" +
        "<h1 id=\"monthName\">History</h1>" +
        "<button id=\"nextMonth\" aria-label=\"Next month\">&gt;</button></header>" +
        "<div class=\"week\"><span>Sun</span><span>Mon</span><span>Tue</span>" +
        "<span>Wed</span><span>Thu</span><span>Fri</span><span>Sat</span></div>" +
        "<div id=\"calendar\" class=\"calendar\"></div>" +
        "<div id=\"monthEmpty\" class=\"monthEmpty\" hidden></div></section>" +
        "<section id=\"visitView\" class=\"visitView\" hidden><header class=\"visitHeader\">" +
        "<button id=\"calendarButton\">Calendar</button>" +
        "<span id=\"visitDate\" class=\"visitDate\"></span></header>" +
        "<div class=\"pager\"><button id=\"previousVisit\">Previous</button>" +
        "<span id=\"position\"></span><button id=\"nextVisit\">Next</button></div>" +
        "<div class=\"visitContent\"><a id=\"titleLink\" class=\"titleLink\"><h2 id=\"visitTitle\"></h2></a>" +
        "<div class=\"facts\"><b>Visited</b><span id=\"visitedTime\"></span>" +
        "<b>Site</b><span id=\"visitHost\"></span>" +
        "<b>Connection</b><span id=\"connection\"></span></div>" +
        "<a id=\"addressLink\" class=\"address\"></a></div></section>" +
        "<script>'use strict';const visits=" + visitsJson(visits) + ";const byDay=new Map();" +
        "for(const v of visits){const d=new Date(v.time);const k=dayKey(d);" +
        "if(!byDay.has(k))byDay.set(k,[]);byDay.get(k).push(v);}" +
        "let shown=new Date();shown=new Date(shown.getFullYear(),shown.getMonth(),1);" +
        "let selected=[];let selectedIndex=0;const monthView=document.getElementById('monthView');" +
        "const visitView=document.getElementById('visitView');const calendar=document.getElementById('calendar');" +
        "const monthEmpty=document.getElementById('monthEmpty');" +
        "function dayKey(d){return d.getFullYear()+'-'+String(d.getMonth()+1).padStart(2,'0')+'-'+String(d.getDate()).padStart(2,'0');}" +
        "function renderMonth(){calendar.textContent='';monthView.hidden=false;visitView.hidden=true;monthEmpty.hidden=true;" +
        "document.getElementById('monthName').textContent=shown.toLocaleDateString(undefined,{month:'long',year:'numeric'});" +
        "const first=shown.getDay();const days=new Date(shown.getFullYear(),shown.getMonth()+1,0).getDate();" +
        "const todayKey=dayKey(new Date());let monthCount=0;for(let i=0;i<42;i++){const b=document.createElement('button');" +
        "b.className='day';const n=i-first+1;if(n<1||n>days){b.disabled=true;b.setAttribute('aria-hidden','true');}else{" +
        "const date=new Date(shown.getFullYear(),shown.getMonth(),n);const k=dayKey(date);const count=(byDay.get(k)||[]).length;" +
        "monthCount+=count;b.dataset.dayKey=k;b.innerHTML='<span class=\"number\">'+n+'</span>'+'<span class=\"count\">'+(count?(count>99?'99+':count):'')+'</span>';" +
        "if(k===todayKey){b.classList.add('today');b.setAttribute('aria-current','date');}" +
        "if(count)b.classList.add('hasVisits');b.setAttribute('aria-label',date.toLocaleDateString()+', '+count+' pages visited');" +
        "if(count)b.onclick=()=>selectDay(k,date);}calendar.appendChild(b);}" +
        "if(!monthCount){monthEmpty.hidden=false;monthEmpty.textContent=visits.length?'No pages visited in this month.':'No browsing history yet.';}}" +
        "function selectDay(k,date){selected=byDay.get(k)||[];if(!selected.length)return;selectedIndex=0;" +
        "document.getElementById('visitDate').textContent=date.toLocaleDateString(undefined,{weekday:'long',month:'long',day:'numeric',year:'numeric'});" +
        "monthView.hidden=true;visitView.hidden=false;renderVisit();}" +
        "function renderVisit(){const v=selected[selectedIndex];" +
        "document.getElementById('position').textContent=(selectedIndex+1)+' of '+selected.length;" +
        "const title=document.getElementById('visitTitle');title.textContent=v.title;" +
        "const tl=document.getElementById('titleLink');tl.href=v.url;" +
        "document.getElementById('visitedTime').textContent=new Date(v.time).toLocaleString();" +
        "document.getElementById('visitHost').textContent=v.host;" +
        "document.getElementById('connection').textContent=v.secure?'HTTPS - encrypted':'HTTP - not encrypted';" +
        "const al=document.getElementById('addressLink');al.href=v.url;al.textContent=v.url;" +
        "document.getElementById('previousVisit').disabled=selectedIndex===selected.length-1;" +
        "document.getElementById('nextVisit').disabled=selectedIndex===0;}" +
        "document.getElementById('previousVisit').onclick=()=>{if(selectedIndex+1<selected.length){selectedIndex++;renderVisit();}};" +
        "document.getElementById('nextVisit').onclick=()=>{if(selectedIndex>0){selectedIndex--;renderVisit();}};" +
        "document.getElementById('calendarButton').onclick=()=>{visitView.hidden=true;monthView.hidden=false;};" +
        "document.getElementById('previousMonth').onclick=()=>{shown=new Date(shown.getFullYear(),shown.getMonth()-1,1);renderMonth();};" +
        "document.getElementById('nextMonth').onclick=()=>{shown=new Date(shown.getFullYear(),shown.getMonth()+1,1);renderMonth();};" +
        "function refreshCurrentDay(){const currentKey=dayKey(new Date());" +
        "for(const b of calendar.querySelectorAll('.day[data-day-key]')){const current=b.dataset.dayKey===currentKey;" +
        "b.classList.toggle('today',current);if(current)b.setAttribute('aria-current','date');" +
        "else b.removeAttribute('aria-current');}}let dayRefreshTimer=0;" +
        "function scheduleDayRefresh(){clearTimeout(dayRefreshTimer);" +
        "const now=new Date();const next=new Date(now.getFullYear(),now.getMonth(),now.getDate()+1);" +
        "dayRefreshTimer=setTimeout(()=>{refreshCurrentDay();scheduleDayRefresh();}," +
        "Math.max(1000,next.getTime()-now.getTime()+1000));}" +
        "document.addEventListener('visibilitychange',()=>{if(!document.hidden)refreshCurrentDay();});" +
        "renderMonth();scheduleDayRefresh();</script></body></html>";
  }

  // Serializes the visits as a JSON array for the page script.
  private static String visitsJson(List<Visit> visits) {
    // Each visit becomes an object with time, url, title, host and secure. The number and the
    // boolean are written bare, and the strings are quoted by escapeJsString. An empty list yields
    // [], and the page then reports that there is no history yet.
    StringBuilder result = new StringBuilder("[");
    for (int i = 0; i < visits.size(); i++) {
      Visit visit = visits.get(i);
      // The comma goes before every element except the first, so the array has no trailing comma.
      if (i > 0) {
        result.append(',');
      }
      result.append("{\"time\":").append(visit.time)
          .append(",\"url\":").append(escapeJsString(visit.url))
          .append(",\"title\":").append(escapeJsString(visit.title))
          .append(",\"host\":").append(escapeJsString(visit.host))
          .append(",\"secure\":").append(visit.secure)
          .append('}');
    }
    result.append(']');
    return result.toString();
  }
}
